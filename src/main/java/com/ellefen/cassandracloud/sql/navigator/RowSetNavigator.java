package com.ellefen.cassandracloud.sql.navigator;

import java.util.ArrayList;

import com.ellefen.cassandracloud.sql.Row;

/**
 * The rows a data change statement works on: for INSERT the new rows, for UPDATE and DELETE the
 * stored rows, each with its new values (none for DELETE).
 */
public class RowSetNavigator extends RowNavigator implements RowSource, RowCursor
{
    public final int kind;

    public int[] columns;

    public boolean[] selection;

    /**
     * Parallel to rows: entry i holds the new values of row i, so both grow together only through
     * add.
     */
    final ArrayList<Object[]> values = new ArrayList<Object[]>();

    public RowSetNavigator(int kind)
    {
        this.kind = kind;
    }

    @Override
    public void add(Object[] row)
    {
        // A plain value row is both the row and its own new values.
        add(row, row);
    }

    public void add(Object row, Object[] newValues)
    {
        super.add(row);
        values.add(newValues);
    }

    @Override
    public Row getCurrentRow()
    {
        Object row = rows.get(position);

        // Value rows have no stored row, so they give null.
        return row instanceof Row ? (Row) row : null;
    }

    @Override
    public Object[] getCurrentValues()
    {
        return values.get(position);
    }
}
