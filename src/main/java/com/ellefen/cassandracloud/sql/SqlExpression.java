/*
 * Lets the adapter read the values of a pushed-down condition by evaluating engine expressions in
 * the session its Listener supplies. The single-value methods use the first expression and convert
 * from its data type. The list methods evaluate every expression and convert each from its own
 * type.
 */
package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.query.ValueProvider;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * An SQL expression whose value the adapter reads for a condition it pushes down, evaluated in
 * the listener's session; for an IN list, the list's expressions give the values.
 */
public class SqlExpression implements ValueProvider
{
    private final Expression expression;

    private final Expression[] list;

    /**
     * The list must hold at least one expression, since its first entry becomes the single-value
     * expression.
     */
    public SqlExpression(Expression... list)
    {
        this.expression = list[0];
        this.list       = list;
    }

    public DataType getResultType()
    {
        return expression.getDataType();
    }

    public Object evaluate(Listener listener)
    {
        return expression.getValue(listener.getSession());
    }

    @Override
    public Object getValue(Listener listener, DataType type)
    {
        // Converts from the expression's own type to the type the adapter asks for.
        return type.convert(listener.getSession(), evaluate(listener), getResultType());
    }

    @Override
    public Object getValue(Listener listener)
    {
        return evaluate(listener);
    }

    @Override
    public DataType getType()
    {
        return getResultType();
    }

    @Override
    public Object[] getValues(Listener listener, DataType type)
    {
        Object[] values = new Object[list.length];

        for (int i = 0; i < values.length; i++)
        {
            // Each item converts from its own data type, not from the first expression's type, so
            // a mixed IN list is handled item by item.
            values[i] = type.convert(listener.getSession(), list[i].getValue(listener.getSession()),
                list[i].getDataType());
        }

        return values;
    }

    @Override
    public Object[] getValues(Listener listener)
    {
        Object[] values = new Object[list.length];

        for (int i = 0; i < values.length; i++)
        {
            values[i] = list[i].getValue(listener.getSession());
        }

        return values;
    }

    @Override
    public boolean isColumnSet(int index)
    {
        return false;
    }
}
