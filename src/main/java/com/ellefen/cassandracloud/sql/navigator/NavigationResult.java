package com.ellefen.cassandracloud.sql.navigator;

import java.util.List;

import com.ellefen.cassandracloud.sql.Row;

/**
 * The rows an index search or a table scan found.
 */
public class NavigationResult
{
    private final List<Row> rows;

    private int position;

    public NavigationResult(List<Row> rows)
    {
        this.rows = rows;
    }

    public boolean hasNext()
    {
        return position < rows.size();
    }

    /**
     * Read hasNext first: past the last row, the list's get throws IndexOutOfBoundsException.
     */
    public Row next()
    {
        return rows.get(position++);
    }
}
