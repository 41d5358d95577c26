package com.ellefen.jdbc.cassandrabase;

import java.sql.SQLException;

/**
 * The rows behind a BaseResultSet.
 */
public abstract class ImplResultSet {
	/**
	 * Releases what the rows hold; this base holds nothing.
	 */
	public void close() throws SQLException {
	}

	/**
	 * RowArrayResultSet answers 1 for rows held in memory.
	 */
	public abstract int getKind();

	/**
	 * Moves to the next row; false once past the last.
	 */
	public abstract boolean next(int fetchSize) throws SQLException;

	/**
	 * The value of a column (from 1) of the current row.
	 */
	public abstract BaseData getColumnData(int index, int finishIndex) throws SQLException;
}
