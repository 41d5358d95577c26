/*
 * Converts the engine value of a TIME column to its Java form through the connection's toJava.
 */
package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;

/**
 * Holder of a TIME column.
 */
class TimeData extends CloudData {
	TimeData(BaseConnection connection) {
		super(connection);
	}

	@Override
	Object convert(Object engineValue) {
		return connection.toJava(engineValue);
	}
}
