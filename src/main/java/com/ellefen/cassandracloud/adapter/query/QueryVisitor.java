package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.sql.QueryException;

/**
 * An abstract visitor class for query expressions.
 */
abstract
public class QueryVisitor
{
    static String revision = "$Revision$";

    public abstract void visitList(AndExpression e) throws QueryException;
    
    public abstract void visitComposite(CompositeQueryNode e) throws QueryException;
    
    /**
     * Has an empty default, so visitors that ignore literal values need not override it; every
     * other visit method must be implemented.
     */
    public void visitValue(ValueQueryNode e) throws QueryException
    {

    }

    public abstract void visitProjection(EvaluatorNode e) throws QueryException;

    public abstract void visitValueRef(ArrayEvalNode e) throws QueryException;

    public abstract void visitJoin(NegationNode e) throws QueryException;

    public abstract void visitColumnRef(GroupNode e) throws QueryException;

    public abstract void visitWrapper(NestedQueryNode e) throws QueryException;

    public abstract void visitMetadataRestriction(MetaRefNode e) throws QueryException;

    public abstract void visitColumn(ColumnRefNode e) throws QueryException;
    
    public abstract void visitCondition(TypedValueNode e) throws QueryException;

}
