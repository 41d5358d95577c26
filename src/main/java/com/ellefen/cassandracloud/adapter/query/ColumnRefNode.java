/*
 * Leaf node for one column: it reports that column's metadata, visits as a column, counts 1 toward
 * a filter size, and clones by sharing the same metadata object rather than copying it.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.sql.DriverException;

/**
 * Reference to a single column.
 */
public class ColumnRefNode extends ConstantQueryNode {
	static String revision = "$Revision$" ;

	private final FieldMetadata column;

	public ColumnRefNode(FieldMetadata column) {
		super(KIND_VALUE);
		this.column = column;
	}

	@Override
	public FieldMetadata getColumnMeta() {
		return column;
	}

	@Override
	public void accept(QueryVisitor builder) throws DriverException {
		builder.visitColumn(this);
	}

	@Override
	public int getSize() {
		return 1;
	}

	@Override
	public QueryExpression clone() {
		return new ColumnRefNode(column);
	}

}
