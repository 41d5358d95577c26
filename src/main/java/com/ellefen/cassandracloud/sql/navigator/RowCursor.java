package com.ellefen.cassandracloud.sql.navigator;

/**
 * A plain list of value rows.
 */
public interface RowCursor
{
    int size();

    /**
     * Moves before the first row, so next must be called before getCurrent.
     */
    void beforeFirst();

    boolean next();

    Object getCurrent();

    void add(Object[] row);
}
