/*
 * Pairs a column's description (name, type, nullability, key flag and an optional value
 * expression) with a public value slot. Callers write that slot directly, as prepareParameters
 * does, and clearValue sets it back to null.
 */
package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * A column of a table or a result, or a statement parameter, which also holds its current value.
 */
public class ColumnValue
{
    /**
     * This shared zero-length array is the toArray template and the default for parameter arrays.
     */
    public static final ColumnValue[] EMPTY_ARRAY = new ColumnValue[0];

    Names.ObjectName id;

    DataType type;

    boolean nullable;

    boolean primaryKey;

    public Expression valueExpression;

    public Object value;

    public ColumnValue(Names.ObjectName id, DataType type, boolean nullable, boolean primaryKey,
        Expression valueExpression)
    {
        this.id              = id;
        this.type            = type;
        this.nullable        = nullable;
        this.primaryKey      = primaryKey;
        this.valueExpression = valueExpression;
    }

    /**
     * The column is nullable, has no key and no id, so getName fails until setId is called.
     */
    public ColumnValue(DataType type)
    {
        this(null, type, true, false, null);
    }

    public void setId(Names.ObjectName id)
    {
        this.id = id;
    }

    public Names.ObjectName getId()
    {
        return id;
    }

    public String getName()
    {
        return id.name;
    }

    public DataType getType()
    {
        return type;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public void clearValue()
    {
        value = null;
    }
}
