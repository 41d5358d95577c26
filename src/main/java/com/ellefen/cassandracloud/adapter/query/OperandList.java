/*
 * Abstract node that keeps an ordered list of operands; subclasses fix the kind, and addOperand
 * merges any operand of that same kind into this list, so nested nodes of one kind end up on a
 * single level.
 */
package com.ellefen.cassandracloud.adapter.query;

import java.util.ArrayList;

/** A container node for list of operands */
public abstract class OperandList extends QueryExpression {
	static String revision = "$Revision$" ;

	protected ArrayList<QueryExpression> operands = new ArrayList<>();
	
	protected OperandList(int kind) {
		super(kind);
	}

	public void addOperand(QueryExpression operand) {
		// Flattening assumes a same-kind operand is an OperandList; for example, adding AND(x,y)
		// to AND(a) yields AND(a,x,y).
		if(operand.getKind() == this.kind) {
			OperandList entry = (OperandList) operand;
			for(int i=0; i < entry.getOperandCount(); i++) {
				this.operands.add(entry.getOperand(i));
			}
		} else {
			this.operands.add(operand);
		}
	}

	public int getOperandCount() {
		return operands.size();
	}
	
	public QueryExpression getOperand(int i) {
		return operands.get(i);
	}

	@Override
	public boolean isConstant() {
		return false;
	}

	protected void copyOperandsTo(OperandList target) {
		int operandCount = this.operands.size();
		for(int i=0; i < operandCount; i++) {
			QueryExpression clone = operands.get(i).clone();
			target.addOperand(clone);
		}
	}
	
}
