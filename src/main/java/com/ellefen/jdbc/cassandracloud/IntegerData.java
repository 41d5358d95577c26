package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;

/**
 * Holder of a TINYINT, SMALLINT or INTEGER column.
 */
class IntegerData extends CloudData {
	IntegerData(BaseConnection connection) {
		super(connection);
	}

	@Override
	Object convert(Object engineValue) {
		// intValue drops a fraction and wraps out-of-range values: 3000000000L gives -1294967296.
		return ((Number) engineValue).intValue();
	}
}
