/*
 * Serves the bulk loader as its source of rows. Each getter takes a 0-based column number, adds
 * one and calls the ResultSet getter of the same kind, so column 0 reads JDBC column 1.
 */
package com.ellefen.jdbc.cassandrabase;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The source rows of a bulk load: a JDBC ResultSet read by 0-based column numbers.
 */
public class BaseImplResultSet {
	private final ResultSet rs;

	public BaseImplResultSet(ResultSet rs) {
		this.rs = rs;
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public boolean isNull(int column) throws SQLException {
		// Reads the whole value to test it, because the primitive getters return 0 or false for
		// SQL NULL.
		return rs.getObject(column + 1) == null;
	}

	public int getInt(int column) throws SQLException {
		return rs.getInt(column + 1);
	}

	public long getLong(int column) throws SQLException {
		return rs.getLong(column + 1);
	}

	public BigDecimal getBigDecimal(int column) throws SQLException {
		return rs.getBigDecimal(column + 1);
	}

	public double getDouble(int column) throws SQLException {
		return rs.getDouble(column + 1);
	}

	public boolean getBoolean(int column) throws SQLException {
		return rs.getBoolean(column + 1);
	}

	public BaseDateTime getDateTime(int column) throws SQLException {
		// Keeps only the milliseconds of the timestamp, so any nanoseconds below a millisecond are
		// dropped; SQL NULL gives null.
		Timestamp ts = rs.getTimestamp(column + 1);
		return (ts == null) ? null : new BaseDateTime(ts.getTime());
	}

	public byte[] getBytes(int column) throws SQLException {
		return rs.getBytes(column + 1);
	}

	public String getString(int column) throws SQLException {
		return rs.getString(column + 1);
	}
}
