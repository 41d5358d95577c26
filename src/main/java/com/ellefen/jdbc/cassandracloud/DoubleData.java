package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;

import java.sql.Types;

/**
 * Holder of a FLOAT, REAL or DOUBLE column; REAL values are held as Float.
 */
class DoubleData extends CloudData {
	private final int jdbcType;

	DoubleData(BaseConnection connection, int jdbcType) {
		super(connection);
		this.jdbcType = jdbcType;
	}

	@Override
	Object convert(Object engineValue) {
		Number n = (Number) engineValue;
		// The Object casts stop the ternary from widening the float to double, so REAL really
		// yields a Float.
		return (jdbcType == Types.REAL) ? (Object) n.floatValue() : (Object) n.doubleValue();
	}
}
