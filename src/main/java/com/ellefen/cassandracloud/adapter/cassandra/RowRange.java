package com.ellefen.cassandracloud.adapter.cassandra;

/**
 * The rows of a result to return: at most limit rows (0 for all) after skipping offset rows.
 */
public class RowRange {

	private static String revision = "$Revision$";

	private final int limit;
	private final int offset;

	/**
	 * Neither value is checked; a limit of 0 means all rows.
	 */
	public RowRange(int limit, int offset) {
		this.limit = limit;
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		return offset;
	}
}
