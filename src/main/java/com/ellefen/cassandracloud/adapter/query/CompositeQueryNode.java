package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.sql.DriverException;

/**
 * Represents a group of expressions.
 */
public class CompositeQueryNode extends OperandList 
{
    static String revision = "$Revision$";

    public CompositeQueryNode(QueryExpression a, QueryExpression b)
    {
        super(KIND_OR);
        addOperand(a);
        addOperand(b);
    }
    
    private CompositeQueryNode()
    {
        super(KIND_OR);
    }
    
    public void accept(QueryVisitor visitor) throws DriverException
    {
        visitor.visitComposite(this);
    }

    public int getSize()
    {
        int size = 0;
        for (int i = 0; i < operands.size(); i++)
        {
            // The operand sizes are added up, then averaged below.
            size += operands.get(i).getSize();   
        }
        if (size != 0)
        {
            // The size is divided only when it is non-zero; for example sizes of 1 and 20 across 2
            // operands give 10.
            size /= operands.size();
        }
        return size;
    }
    
    public FieldMetadata getColumnMeta()
    {
        return null;
    }

    public QueryExpression clone()
    {
        // Uses the private constructor so copyOperandsTo supplies the operands and the two given
        // ones are not added twice.
        CompositeQueryNode clone = new CompositeQueryNode();
        copyOperandsTo(clone);
        return clone;
    }
}
