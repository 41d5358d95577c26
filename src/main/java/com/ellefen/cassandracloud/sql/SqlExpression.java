package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.query.ValueProvider;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * An SQL expression whose value the adapter reads for a condition it pushes down, evaluated in
 * the listener's session.
 */
public class SqlExpression implements ValueProvider
{
    private final Expression expression;

    public SqlExpression(Expression expression)
    {
        this.expression = expression;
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
        return new Object[] { getValue(listener, type) };
    }

    @Override
    public Object[] getValues(Listener listener)
    {
        return new Object[] { evaluate(listener) };
    }

    @Override
    public boolean isColumnSet(int index)
    {
        return false;
    }
}
