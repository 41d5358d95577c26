package com.ellefen.cassandracloud.sql.navigator;

import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.TableReference;

/**
 * The rows of a table in the order of its active index (else its primary index).
 */
public class IndexNavigator extends RowNavigator
{
    public IndexNavigator(EngineSession session, TableReference table)
    {
        // The active index wins when set; this navigator holds the very rows list that firstRow
        // returns.
        super((table.activeIndex != null ? table.activeIndex : table.getPrimaryIndex())
            .firstRow(session, table.getRowStore(session), 0).rows);
    }
}
