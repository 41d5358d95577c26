/*
 * Holds an in-memory result whose cells are all strings: addRow appends rows and tracks each
 * column's longest value, computeWidths gives a width of 4 to columns that saw no non-empty value,
 * and next walks the rows in insertion order. Every column reports type code 12 and a length taken
 * from the registry's VARCHAR type.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.ResultTable;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;

import java.util.ArrayList;

public class StringTable implements ResultTable {

	private final ArrayList<String[]> rows = new ArrayList<String[]>();
	/** name of each column	*/
	private final String[] columnNames;
	private final int columnCount;
	/** largest display size for each column	*/
	private final int[] columnWidths;

	int rowIndex;
	String[] currentRow;
	TypeRegistry typeRegistry;

	StringTable(String[] colNames, TypeRegistry typeRegistry) {
		columnNames = colNames;
		columnCount = colNames.length;
		columnWidths = new int[columnCount];
		this.typeRegistry = typeRegistry;
	}

	final void addRow(String[] row) throws DriverException {
		if (row.length != columnCount) {
			// Rejects a row whose length differs from the column count, before any width is
			// updated.
			throw ErrorCheck.newException(5564);
		}
		// update max display size values
		for (int i = 0; i < columnCount; i++) {
			String value = row[i];
			// Null cells don't affect width; e.g. values "ab", null, "abcd" leave the width at 4.
			if (value != null) {
				final int len = value.length();
				if (len >= columnWidths[i]) {
					columnWidths[i] = len;
				}
			}
		}
		rows.add(row);
	}

	final void computeWidths() throws DriverException {
		// check if any display size is zero, and redefine it to minimum value
		for (int i = 0; i < columnCount; i++) {
			if (columnWidths[i] == 0) {
				columnWidths[i] = 4;
			}
		}
	}

	@Override
	public void finish() throws DriverException {
		// Moving the index past the last row makes next return false; rows stay, so getRowCount is
		// unchanged.
		rowIndex = rows.size();
		currentRow = null;
	}

	@Override
	public Object getObject(int i) throws DriverException {
		return currentRow[i];
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public String getColumnName(int i) {
		return columnNames[i];
	}

	@Override
	public int getPrecision(int argInt) {
		return 0;
	}

	@Override
	public int getScale(int i) {
		return 0;
	}

	@Override
	public int getDisplaySize(int i) {
		return columnWidths[i];
	}

	@Override
	public int getColumnType(int i) {
		return 12;
	}

	@Override
	public int getColumnLength(int i) {
		return typeRegistry.getType("VARCHAR").getDisplaySize();
	}

	@Override
	public boolean next() throws DriverException {
		// rowIndex starts at 0, so the first call yields the first added row.
		if (rowIndex >= rows.size()) {
			return false;
		}

		currentRow = rows.get(rowIndex);
		rowIndex++;

		return true;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}
}
