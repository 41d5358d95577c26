/*
 * Base for visitors of the expression tree: each node's accept calls the visit method for its own
 * type, so subclasses handle each type without casts. Every method is abstract except visitValue,
 * which does nothing, and each subclass decides whether to recurse into operands.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.sql.DriverException;

/**
 * An abstract visitor class for query expressions.
 */
abstract
public class QueryVisitor
{
    static String revision = "$Revision$";

    public abstract void visitList(AndExpression e) throws DriverException;
    
    public abstract void visitComposite(CompositeQueryNode e) throws DriverException;
    
    /**
     * Empty default, so visitors that do not override it leave constant values alone.
     */
    public void visitValue(ValueQueryNode e) throws DriverException
    {

    }

    public abstract void visitProjection(EvaluatorNode e) throws DriverException;

    public abstract void visitValueRef(ArrayEvalNode e) throws DriverException;

    public abstract void visitNegation(NegationNode e) throws DriverException;

    public abstract void visitGroup(GroupNode e) throws DriverException;

    public abstract void visitWrapper(NestedQueryNode e) throws DriverException;

    public abstract void visitMetadataRestriction(MetaRefNode e) throws DriverException;

    public abstract void visitColumn(ColumnRefNode e) throws DriverException;
    
    public abstract void visitCondition(TypedValueNode e) throws DriverException;

}
