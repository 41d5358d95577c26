package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.sql.DriverException;

/**
 * Additional operations for a row obtained from a cursor.
 */
public interface RowBuffer extends RowAccessor
{
	/**
	 * Keyword placeholder expanded by source control; not read by the interface methods.
	 */
	static String revision =
		"$Revision$";

	/**
	 * Move to the next row; false when there is no more data to fetch from this cursor.
	 */
	public boolean next() throws DriverException;

	/**
	 * Close the cursor.
	 */
	public void close() throws DriverException;

	/**
	 * If true, the last value read was null.
	 */
	public boolean wasNull() throws DriverException;

	/**
	 * Current position of the cursor.
	 */
	public long getLastRowId() throws DriverException;
}
