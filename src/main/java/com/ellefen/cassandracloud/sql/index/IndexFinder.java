package com.ellefen.cassandracloud.sql.index;

import com.ellefen.cassandracloud.sql.Connection2;
import com.ellefen.cassandracloud.sql.navigator.NavigationResult;
import com.ellefen.cassandracloud.sql.persist.RowStore;

/**
 * Finds the stored rows whose key equals the key columns of a full row.
 */
public interface IndexFinder
{
    NavigationResult find(Connection2 session, RowStore store, Object[] rowData);
}
