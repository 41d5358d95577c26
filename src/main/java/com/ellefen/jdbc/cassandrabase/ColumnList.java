package com.ellefen.jdbc.cassandrabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of column descriptors, indexed from 1.
 */
public class ColumnList {
	private final List<ColumnDescriptor> columns = new ArrayList<>();

	public void add(ColumnDescriptor column) {
		columns.add(column);
	}

	/**
	 * Number of columns from the 1-based index first to the end.
	 */
	public int getCount(int first) {
		// Clamped at zero: with 3 columns, first 1 gives 3, first 4 gives 0, and first 6 also
		// gives 0 rather than -2.
		return Math.max(0, columns.size() - first + 1);
	}

	public ColumnDescriptor getColumn(int index) {
		// Index 0 or past the end makes the list throw IndexOutOfBoundsException.
		return columns.get(index - 1);
	}
}
