package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;
import com.ellefen.jdbc.cassandrabase.ExceptionFactory;

import java.sql.SQLException;

/**
 * Holder of a TIMESTAMP column; its text is cut to the column's display size.
 */
class TimestampData extends CloudData {
	private final int displaySize;

	TimestampData(BaseConnection connection, int displaySize) {
		super(connection);
		this.displaySize = displaySize;
	}

	@Override
	Object convert(Object engineValue) {
		return connection.toJava(engineValue);
	}

	@Override
	public String getString(int max, ExceptionFactory ex) throws SQLException {
		// A display size of 0 or less sets no cap; otherwise the smaller limit wins, e.g. max 100
		// and size 23 give 23.
		return super.getString((displaySize > 0) ? Math.min(max, displaySize) : max, ex);
	}
}
