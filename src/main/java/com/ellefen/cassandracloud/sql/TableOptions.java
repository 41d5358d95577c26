package com.ellefen.cassandracloud.sql;

/**
 * Options of a view or derived table: which changes are blocked, and the query it stands for.
 */
public class TableOptions
{
    /**
     * The three block flags are independent and all false until set, so nothing is blocked by
     * default.
     */
    boolean blockUpdate;

    boolean blockInsert;

    boolean blockDelete;

    QueryNode source;

    /** 1 refreshes a failed cache without waiting for the refresh interval. */
    int refreshMode;

    int getRefreshMode()
    {
        return refreshMode;
    }

    QueryNode getSource()
    {
        return source;
    }
}
