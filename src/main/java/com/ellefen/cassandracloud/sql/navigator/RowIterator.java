package com.ellefen.cassandracloud.sql.navigator;

import com.ellefen.cassandracloud.sql.Row;

/**
 * Cursor over the rows of one range (or a chain of ranges) of a query.
 */
public interface RowIterator
{
    boolean isBeforeFirst();

    boolean next();

    Row getCurrentRow();

    Object[] getCurrent();

    Object getCurrent(int columnIndex);

    void setCurrent(Object[] data);

    long getRowId();

    Object getRowIdObject();

    void remove();

    void reset();

    int getRangePosition();

    Row getNextRow();

    boolean hasNext();

    Object[] getNext();

    boolean setRowColumns(boolean[] columns);

    void release();

    void close();
}
