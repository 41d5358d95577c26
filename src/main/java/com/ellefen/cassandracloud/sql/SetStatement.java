package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.result.Result;

/**
 * A catalog statement: 1104 CREATE VIEW adds its view to the catalog; 1105 SET TABLE t CACHE
 * {'time'|NULL} {'size'|NULL} state [INTERVAL ms] sets the cache of an adapter table and writes
 * the database's script, which is replayed when the database opens.
 */
public class SetStatement extends CompiledStatement
{
    /** The view to add, or the table to cache. */
    final TableReference table;

    long time;

    long size;

    int state;

    long interval;

    SetStatement(int type, TableReference table)
    {
        super(type, 2003, null);

        this.table = table;
    }

    @Override
    Result getResult(EngineSession session)
    {
        // A view only joins the catalog; no script is written and no cache is touched.
        if (type == 1104)
        {
            session.database.catalog.addView((DerivedTable) table);

            return Result.newUpdateCount(0);
        }

        TableCacheBase.CacheState cacheState = new TableCacheBase.CacheState();

        // Time and size are 0 when the statement gave NULL.
        cacheState.lastRefreshTime = time;
        cacheState.maxSize         = size;
        // State 0 means no cache. The rows are not held until the table is read, so any other
        // state starts stale.
        cacheState.state           = state == 0 ? 0 : TableCacheBase.STATE_STALE;

        // The cache object is created on the first SET TABLE and reused afterwards.
        if (table.cache == null)
        {
            table.cache = new DefaultTableCache(table);
        }

        table.cache.setCacheState(cacheState);
        table.refreshInterval = interval;
        table.cacheEnabled    = state != 0;
        // The script is written last, after the new settings are applied to the table.
        session.database.writeScript(session);

        return Result.newUpdateCount(0);
    }
}
