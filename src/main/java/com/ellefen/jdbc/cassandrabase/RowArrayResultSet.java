/*
 * Serves a fixed two-dimensional array of values as result rows, one inner array per row, with a
 * cursor that starts before the first row.
 */
package com.ellefen.jdbc.cassandrabase;

/**
 * Rows held in memory.
 */
public class RowArrayResultSet extends ImplResultSet {
	private final BaseData rows[][];
	private int position = -1;

	public RowArrayResultSet(BaseData rows[][]) {
		this.rows = rows;
	}

	@Override
	public int getKind() {
		return 1;
	}

	@Override
	public boolean next(int fetchSize) {
		// The cursor stops at rows.length, one past the last row, so later calls keep returning
		// false; with no rows, the first call already returns false.
		if (position < rows.length)
			position++;
		return position < rows.length;
	}

	@Override
	public BaseData getColumnData(int index, int finishIndex) {
		return rows[position][index - 1];
	}
}
