package com.ellefen.cassandracloud.sql;

/**
 * Options of a view or derived table: which changes are blocked, and the query it stands for.
 */
public class TableOptions
{
    boolean blockUpdate;

    boolean blockInsert;

    boolean blockDelete;

    QueryNode source;

    QueryNode getSource()
    {
        return source;
    }
}
