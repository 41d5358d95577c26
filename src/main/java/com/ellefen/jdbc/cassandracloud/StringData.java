package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;

/**
 * Holder of a CHAR, VARCHAR or LONGVARCHAR column.
 */
class StringData extends CloudData {
	StringData(BaseConnection connection) {
		super(connection);
	}

	@Override
	Object convert(Object engineValue) {
		// Any engine value is held as its toString text.
		return engineValue.toString();
	}
}
