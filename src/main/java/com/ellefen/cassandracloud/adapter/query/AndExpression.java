/*
 * AND node that keeps its operands in the inherited list; because every operand goes through
 * addOperand, an AND operand is flattened into this node instead of being nested.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.sql.DriverException;

/** AND node of a query condition tree. */
public class AndExpression extends OperandList {

	static String revision = "$Revision$" ;

	public AndExpression(QueryExpression left, QueryExpression right) {
		super(KIND_AND);
		addOperand(left);
		addOperand(right);
	}

	private AndExpression() {
		super(KIND_AND);
	}

	@Override
	public void accept(QueryVisitor builder) throws DriverException {
		builder.visitList(this);
	}

	@Override
	public int getSize() {
		// The size is the sum of the operands' sizes with nothing added for the node itself, so an
		// AND of two column references (1 each) reports 2.
		int size = 0;
		for(int i=0; i < operands.size(); i++) {
			QueryExpression expression = operands.get(i);
			size +=expression.getSize();
		}
		return size;
	}
	
	@Override
	public FieldMetadata getColumnMeta() {
		return null;
	}
	
	@Override
	public QueryExpression clone() {
		// The private constructor starts the copy with no operands so that copyOperandsTo can fill
		// it with cloned ones.
		AndExpression clone = new AndExpression();
		super.copyOperandsTo(clone);
		return clone;
	}

}
