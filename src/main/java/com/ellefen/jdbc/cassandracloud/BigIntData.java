/*
 * Stores a BIGINT engine value, which must be a Number, as a long through longValue, which drops
 * any fraction.
 */
package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;

/**
 * Holder of a BIGINT column.
 */
class BigIntData extends CloudData {
	BigIntData(BaseConnection connection) {
		super(connection);
	}

	@Override
	Object convert(Object engineValue) {
		return ((Number) engineValue).longValue();
	}
}
