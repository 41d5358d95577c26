/*
 * Groups one operand and visits through visitGroup; it counts a fixed 50 toward the size whatever
 * the operand holds, and clone deep-copies the child.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.sql.DriverException;

/**
 * Group node around a single operand.
 */
public class GroupNode extends UnaryQueryNode  {
	static String revision = "$Revision$" ;

	public GroupNode(QueryExpression operand) {
		super(KIND_GROUP, operand);
	}

	@Override
	public int getSize() {
		return 50;
	}

	@Override
	public void accept(QueryVisitor builder) throws DriverException {
		builder.visitGroup(this);
	}
	
	@Override
	public QueryExpression clone()  {
		return new GroupNode(getChild().clone());
	}

}
