/*
 * Stores a BOOLEAN engine value by casting it, so anything other than a Boolean throws
 * ClassCastException.
 */
package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;

/**
 * Holder of a BOOLEAN column.
 */
class BooleanData extends CloudData {
	BooleanData(BaseConnection connection) {
		super(connection);
	}

	@Override
	Object convert(Object engineValue) {
		return (Boolean) engineValue;
	}
}
