/*
 * Leaf node holding one literal value. It has size 1 and no column metadata, and visitors reach it
 * through visitValue.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.sql.DriverException;

/**
 * A constant value 
 */
public class ValueQueryNode extends ConstantQueryNode
{
    static String revision = "$Revision$";

    /** The bound value */
    private Object value;
    
    public ValueQueryNode(Object value)
    {
        super(36);
        this.value = value;
    }

    public FieldMetadata getColumnMeta()
    {
        // A plain value has no column metadata.
        return null;
    }
    
    public void accept(QueryVisitor visitor) throws DriverException
    {
        visitor.visitValue(this);
    }

    /**
     * Fixed size value.
     */
    public int getSize()
    {
        return 1;
    }

    /**
     * The new node shares the same value object; the value itself is not copied.
     */
    public QueryExpression clone()
    {
        return new ValueQueryNode(value);
    }
    
    public Object getValue()
    {
        return value;
    }
}
