/*
 * Negates one operand and is dispatched to visitNegation; it counts a fixed 50 toward the size
 * whatever the operand holds, and clone deep-copies the operand into a new negation.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.sql.DriverException;

/**
 * Negation of a single operand.
 */
public class NegationNode extends UnaryQueryNode {
	static String revision = "$Revision$" ;

	public NegationNode(QueryExpression operand) {
		super(KIND_NEGATION, operand);
	}

	@Override
	public int getSize() {
		return 50;
	}

	@Override
	public void accept(QueryVisitor builder) throws DriverException {
		builder.visitNegation(this);
	}
	
	@Override
	public QueryExpression clone() {
		return new NegationNode(getChild().clone());
	}

}
