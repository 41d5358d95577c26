/*
 * Wraps one child expression so that visitors reach it through visitWrapper. It reports itself as
 * never constant, and cloning deep-copies the child into a new wrapper.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.sql.DriverException;

/**
 * Wraps an expression.
 */
public class NestedQueryNode extends UnaryQueryNode
{
    static String revision = "$Revision$";

    public NestedQueryNode(QueryExpression expression)
    {
        super(20, expression);
    }

    /**
     * A wrapper is never treated as constant.
     */
    public boolean isConstant()
    {
        return false;
    }

    public void accept(QueryVisitor visitor) throws DriverException
    {
        visitor.visitWrapper(this);
    }

    @Override
    public QueryExpression clone()
    {
        // Cloning the child lets the copy be restricted without touching the original tree.
        return new NestedQueryNode(getChild().clone());
    }
}
