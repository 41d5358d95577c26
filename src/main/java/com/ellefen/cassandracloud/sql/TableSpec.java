package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.persist.RowStore;

/**
 * The stored part of a table: its key columns and its rows.
 */
public class TableSpec
{
    /**
     * The key columns of the table.
     */
    int[] keyColumns;

    /**
     * Each spec starts with its own empty store.
     */
    RowStore rowStore = new RowStore();
}
