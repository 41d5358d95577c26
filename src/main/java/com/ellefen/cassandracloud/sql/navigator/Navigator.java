package com.ellefen.cassandracloud.sql.navigator;

import java.util.logging.Logger;

import com.ellefen.cassandracloud.sql.lib.LogBuilder;

/**
 * Base of the row navigators: a block of rows that starts at a base row of the whole result.
 */
public abstract class Navigator
{
    /**
     * The row number, in the whole result, of this block's first row; Result.shiftBaseRow moves it
     * by an offset.
     */
    int baseRow;

    public void setBaseRow(int baseRow)
    {
        this.baseRow = baseRow;
    }

    public int getBaseRow()
    {
        return baseRow;
    }

    public abstract int getRowCount();

    public void describe(LogBuilder log, Logger logger, String title)
    {
        log.field("baseRow", baseRow).field("rows", getRowCount());
    }
}
