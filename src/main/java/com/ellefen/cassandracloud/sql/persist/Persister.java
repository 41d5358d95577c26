package com.ellefen.cassandracloud.sql.persist;

import com.ellefen.cassandracloud.sql.Row;

/**
 * Target that a table is filled through.
 */
public interface Persister
{
    /**
     * Returns the stored row that holds the given data.
     */
    Row insert(Object[] data);

    void clear();
}
