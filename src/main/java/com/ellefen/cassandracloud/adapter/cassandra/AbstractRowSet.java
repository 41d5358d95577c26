package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.RowData;
import com.ellefen.cassandracloud.adapter.metadata.DbObject;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.adapter.metadata.NativeField;
import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.adapter.query.QueryBlock;

/**
 * The columns of a query block and the values of the current row. A collection column holds
 * the reader of its collection, which hands out the current element.
 */
public abstract class AbstractRowSet {

	private static String revision = "$Revision$";

	protected final QueryBlock query;
	/** The table the rows come from. */
	protected final TableMetadata source;
	/**
	 * These three arrays always hold columnCount entries and are rebuilt together by initColumns.
	 */
	protected String[] columnNames;
	protected CassandraColumn[] columns;
	protected Object[] values;
	protected int columnCount;
	/** Key columns of the table that the block does not select. */
	private final int hiddenCount;

	/**
	 * The table's key fields that the block leaves out are counted as hidden. The reference flag
	 * plays no part here.
	 */
	protected AbstractRowSet(QueryBlock query, boolean reference) {
		this.query = query;
		this.source = query.getTableInfo();
		initColumns(query.columnCount());
		int hidden = 0;
		for (int i = 0; i < source.getKeyFields().length; i++) {
			if (query.indexOfColumn(source.getKeyFields()[i]) < 0) {
				hidden++;
			}
		}
		hiddenCount = hidden;
	}

	/**
	 * All the columns of a table.
	 */
	protected AbstractRowSet(TableMetadata table) {
		// query must be set before initColumns, which reads it to choose between block columns and
		// table fields.
		this.query = null;
		this.source = table;
		this.hiddenCount = 0;
		initColumns(table.getFieldCount());
	}

	/**
	 * Sets up the columns of the block for a new result.
	 */
	void initColumns(int count) {
		columnCount = count;
		columnNames = new String[count];
		columns = new CassandraColumn[count];
		values = new Object[count];
		for (int i = 0; i < count; i++) {
			// With a block, column i is the block's i-th column; otherwise it is the table's i-th
			// field.
			FieldMetadata field = query != null ? query.getColumn(i) : source.getField(i);
			columnNames[i] = field.getName();
			// Every field's column must be a CassandraColumn, or the cast throws
			// ClassCastException.
			columns[i] = (CassandraColumn) field.getColumn();
		}
	}

	final int getVisibleCount() {
		return columnCount;
	}

	final int getHiddenCount() {
		return hiddenCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public int getKeyCount() {
		int keys = 0;
		for (int i = 0; i < columnCount; i++) {
			// Counts key columns among the visible columns only; getHiddenCount covers the
			// unselected ones.
			if (columns[i].isKey) {
				keys++;
			}
		}
		return keys;
	}

	public NativeField getFieldMetadata(int index) {
		return columns[index];
	}

	public DbObject getDbObject() {
		return source.getKeyRef();
	}

	/**
	 * The value of the column in the current row; each call on a collection column takes the
	 * next value from its reader, so each column is read once per row.
	 */
	public Object getValue(int index) {
		Object value = values[index];
		if (value instanceof ProtocolHandler) {
			return ((ProtocolHandler) value).getValue();
		}
		return value;
	}

	/**
	 * Rows of joined reference tables are not read by this adapter.
	 */
	public RowData getRowData(int index) {
		return null;
	}

	final void appendColumns(StringBuilder out) {
		for (int i = 0; i < columnCount; i++) {
			// Comma-separated with no leading separator, for example "a,b,c".
			out.append(i == 0 ? "" : ",").append(columnNames[i]);
		}
	}

	final void appendValues(StringBuilder out) {
		for (int i = 0; i < columnCount; i++) {
			// A reader is shown as "..." and getValue is not called on it, so printing a row never
			// takes an element. Example output: ":1,...,x".
			out.append(i == 0 ? ":" : ",").append(values[i] instanceof ProtocolHandler ? "..." : values[i]);
		}
	}
}
