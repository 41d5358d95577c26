/*
 * Stores a BIT engine value by casting it, so the engine must deliver a Boolean; anything else
 * throws ClassCastException.
 */
package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;

/**
 * Holder of a BIT column.
 */
class BitData extends CloudData {
	BitData(BaseConnection connection) {
		super(connection);
	}

	@Override
	Object convert(Object engineValue) {
		return (Boolean) engineValue;
	}
}
