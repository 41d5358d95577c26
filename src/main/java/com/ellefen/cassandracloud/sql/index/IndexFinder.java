package com.ellefen.cassandracloud.sql.index;

import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.navigator.NavigationResult;
import com.ellefen.cassandracloud.sql.persist.RowStore;

/**
 * Finds the stored rows whose key equals the key columns of a full row.
 */
public interface IndexFinder
{
    /**
     * Returns the stored rows whose key columns equal those in rowData, in index order.
     */
    NavigationResult find(EngineSession session, RowStore store, Object[] rowData);
}
