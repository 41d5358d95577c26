package com.ellefen.cassandracloud.sql.navigator;

import com.ellefen.cassandracloud.sql.Row;

/**
 * A change set: stored rows, each with its new values.
 */
public interface RowSource
{
    int size();

    void beforeFirst();

    boolean next();

    Row getCurrentRow();

    /**
     * The new values that go with getCurrentRow, at the same position.
     */
    Object[] getCurrentValues();
}
