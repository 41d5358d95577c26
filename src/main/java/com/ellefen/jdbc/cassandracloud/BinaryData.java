package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;

/**
 * Holder of a BINARY, VARBINARY or LONGVARBINARY column.
 */
class BinaryData extends CloudData {
	BinaryData(BaseConnection connection) {
		super(connection);
	}

	@Override
	Object convert(Object engineValue) {
		// The connection turns a BytesValue into a byte array.
		return connection.toJava(engineValue);
	}
}
