package com.ellefen.cassandracloud.adapter.query;

/**
 * Abstract node for constants whether there are literal values or
 * parameters.   The type of a constant is not defined until it is
 * used in context.
 */
abstract
public class ConstantQueryNode extends QueryExpression
{
    static String revision = "$Revision$";

    protected ConstantQueryNode(int type)
    {
        super(type);
    }

    /**
     * Always true, even though a constant only gets its type once it is used in context.
     */
    public boolean isConstant()
    {
        return true;
    }
}
