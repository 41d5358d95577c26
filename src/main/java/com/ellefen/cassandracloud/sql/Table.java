package com.ellefen.cassandracloud.sql;

/**
 * A table as the cache sees it: its name and whether caching is on.
 */
public class Table extends TableSpec
{
    public Names.ColumnId tableId;

    public boolean cacheEnabled;
}
