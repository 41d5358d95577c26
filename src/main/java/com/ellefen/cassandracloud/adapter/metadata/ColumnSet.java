package com.ellefen.cassandracloud.adapter.metadata;

import com.ellefen.cassandracloud.adapter.query.ColumnSpec;

/**
 * The columns of a table that relate it to another table: the join columns, the column holding
 * the row id of the related row and the column it refers to.
 */
public class ColumnSet {

	static String revision = "$Revision$";

	private final TableMetadata table;
	private final FieldMetadata[] columns;
	private final FieldMetadata rowIdColumn;
	private final FieldMetadata referencedColumn;
	private final boolean nullable;

	public ColumnSet(TableMetadata table, FieldMetadata[] columns, FieldMetadata rowIdColumn,
			FieldMetadata referencedColumn, boolean nullable) {
		this.table = table;
		// The array is kept as given.
		this.columns = columns;
		this.rowIdColumn = rowIdColumn;
		this.referencedColumn = referencedColumn;
		this.nullable = nullable;
	}

	public int size() {
		return columns.length;
	}

	public FieldMetadata getColumn(int index) {
		return columns[index];
	}

	public FieldMetadata getFirstColumn() {
		// Throws when the set has no columns; getColumnSpec has the same need.
		return columns[0];
	}

	public FieldMetadata getRowIdColumn() {
		return rowIdColumn;
	}

	public FieldMetadata getReferencedColumn() {
		return referencedColumn;
	}

	/**
	 * The first join column, nullable when the relation is optional.
	 */
	public ColumnSpec getColumnSpec() {
		// Only the first join column is described, even when the join has several columns.
		return new ColumnSpec(columns[0], nullable);
	}

	public TableMetadata getTable() {
		return table;
	}
}
