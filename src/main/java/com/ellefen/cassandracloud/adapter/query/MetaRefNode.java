/*
 * Wraps one operand with the column set it restricts against and hands itself to the visitor's
 * metadata-restriction method. Cloning deep-copies the operand but keeps the same column set
 * object.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.metadata.ColumnSet;
import com.ellefen.cassandracloud.sql.DriverException;

/** Restriction on an operand that refers to a metadata column set. */
public class MetaRefNode extends UnaryQueryNode {
	static String revision = "$Revision$" ;

	private final ColumnSet sourceMeta;
	
	public MetaRefNode(QueryExpression operand, ColumnSet sourceMeta) {
		super(KIND_META_REF, operand);
		this.sourceMeta = sourceMeta;
	}

	@Override
	public void accept(QueryVisitor builder) throws DriverException {
		builder.visitMetadataRestriction(this);
	}
	
	public ColumnSet getSourceMeta() {
		return sourceMeta;
	}
	
	@Override
	public QueryExpression clone() {
		return new MetaRefNode(getChild().clone(), sourceMeta);
	}

}
