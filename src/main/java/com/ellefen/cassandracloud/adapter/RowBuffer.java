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
	 * If true, there is more data to fetch from this cursor.
	 */
	public boolean hasMore() throws DriverException;

	/**
	 * Reset the cursor.
	 */
	public void reset() throws DriverException;

	/**
	 * If true, the cursor returned no data.
	 */
	public boolean isEmpty() throws DriverException;

	/**
	 * Current position of the cursor.
	 */
	public long position() throws DriverException;
}
