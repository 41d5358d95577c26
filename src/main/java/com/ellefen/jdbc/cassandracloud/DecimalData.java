/*
 * Holds NUMERIC and DECIMAL values as BigDecimal, passing an engine BigDecimal through unchanged.
 */
package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;

import java.math.BigDecimal;

/**
 * Holder of a NUMERIC or DECIMAL column.
 */
class DecimalData extends CloudData {
	DecimalData(BaseConnection connection) {
		super(connection);
	}

	@Override
	Object convert(Object engineValue) {
		// Any other value goes through its text: a Double 0.1 gives "0.1" and so BigDecimal 0.1.
		return (engineValue instanceof BigDecimal) ? engineValue : new BigDecimal(engineValue.toString());
	}
}
