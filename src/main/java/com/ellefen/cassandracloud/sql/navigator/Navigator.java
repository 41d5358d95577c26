package com.ellefen.cassandracloud.sql.navigator;

/**
 * Base of the row navigators: a block of rows that starts at a base row of the whole result.
 */
public abstract class Navigator
{
    int baseRow;

    public void setBaseRow(int baseRow)
    {
        this.baseRow = baseRow;
    }

    public abstract int getRowCount();
}
