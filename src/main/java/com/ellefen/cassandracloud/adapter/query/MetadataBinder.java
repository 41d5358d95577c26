/*
 * Walks an expression tree and calls restrict with one column set on every projection,
 * value-reference, negation, group and condition node it reaches. Lists, composites and wrappers
 * are only descended into, while metadata restrictions and column references are left as they are.
 * The tree is changed in place, so callers that need the original pass a clone, as TableQuery
 * does.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.metadata.ColumnSet;
import com.ellefen.cassandracloud.sql.DriverException;

/**
 * This visitor is used to prepare an expression for a specific table by
 * restricting its references to the metadata of that table.
 */
public class MetadataBinder extends QueryVisitor
{
    static String revision = "$Revision$";

    /**
     * The column set given to every restrict call; set once by the constructor.
     */
    private ColumnSet metadata;

    public MetadataBinder(ColumnSet metadata)
    {
        this.metadata = metadata;
    }

    /**
     * Null passes straight through; otherwise the same object is returned after the walk, already
     * modified.
     */
    public QueryExpression bind(QueryExpression expression)
        throws DriverException
    {
        if (expression == null)
        {
            return null;
        }
        expression.accept(this);
        return expression;
    }
    
    /**
     * Visits each operand in order; the list node itself is not restricted.
     */
    public void visitList(AndExpression e) throws DriverException
    {
        
        for (int i = 0; i < e.getOperandCount(); i++)
        {
            e.getOperand(i).accept(this);
        }
    }
    
    /**
     * Left unchanged, and its children are not visited.
     */
    public void visitMetadataRestriction(MetaRefNode e) throws DriverException {
        
    }

    public void visitColumn(ColumnRefNode e) throws DriverException {
        
    }
    
    public void visitComposite(CompositeQueryNode e) throws DriverException {
        for (int i = 0; i < e.getOperandCount(); i++)
        {
            e.getOperand(i).accept(this);
        }        
    }

    /**
     * The restricted node's child is not visited further, so nested nodes under it are not
     * restricted.
     */
    public void visitProjection(EvaluatorNode e) throws DriverException {
        e.restrict(metadata);
    }

    public void visitValueRef(ArrayEvalNode e) throws DriverException {
        e.restrict(metadata);
    }

    public void visitNegation(NegationNode e) throws DriverException {
        e.restrict(metadata);
    }

    public void visitGroup(GroupNode e) throws DriverException {
        e.restrict(metadata);
    }
    
    /**
     * Passes through to the child, so the wrapper itself is never restricted.
     */
    public void visitWrapper(NestedQueryNode e) throws DriverException {
        e.getChild().accept(this);
    }
    
    public void visitCondition(TypedValueNode e) throws DriverException {
        e.restrict(metadata);
    }
}
