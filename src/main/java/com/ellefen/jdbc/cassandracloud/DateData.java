/*
 * Converts the engine value of a DATE column to its Java form by handing it to the connection's
 * toJava.
 */
package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;

/**
 * Holder of a DATE column.
 */
class DateData extends CloudData {
	DateData(BaseConnection connection) {
		super(connection);
	}

	@Override
	Object convert(Object engineValue) {
		return connection.toJava(engineValue);
	}
}
