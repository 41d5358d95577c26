package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.RowBuffer;
import com.ellefen.cassandracloud.adapter.RowData;
import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.adapter.query.TableQuery;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * Row set for a referenced table; its column names are qualified with the table name.
 */
public class ReferenceRowSet extends AbstractRowSet implements RowData {

	final TableMetadata tableInfo;
	/** TRUE when the row set has no columns at all */
	final boolean isEmpty;

	/**
	 * A row set for a single table, with no children.
	 */
	ReferenceRowSet(TableQuery query) {
		super(query, true);

		tableInfo = query.getMetadata().getTable();

		int size = getVisibleCount();
		// True only when there are neither visible nor hidden columns.
		isEmpty = 0 == size && getHiddenCount() == 0;

		// Prefix each column name with the table name
		for (int i = 0; i < size; i++) {
			columnNames[i] = tableInfo.getName() + "." + columnNames[i];
		}
	}

	/**
	 * Nothing can be nested here
	 */
	@Override
	public RowBuffer getChildBuffer(int n) throws DriverException {
		// There are no children, so any index throws.
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	public TableMetadata getTableInfo() {
		return tableInfo;
	}

	final void appendHeader(StringBuilder out) {
		out.append("(REFERENCE:");
		out.append(tableInfo.getSchema().getName());
		appendColumns(out);
		out.append(")");
	}

	final void appendRow(StringBuilder out) {
		out.append("(REFERENCE:");
		out.append(tableInfo.getSchema().getName());
		appendValues(out);
		out.append(")");
	}

	@Override
	public Object getObject(String colName, DataType dt) throws DriverException {
		return null;
	}
}
