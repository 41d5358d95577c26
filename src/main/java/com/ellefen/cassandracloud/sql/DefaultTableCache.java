package com.ellefen.cassandracloud.sql;

/**
 * The cache of an adapter table: a refresh reads all the table's rows from the adapter into the
 * table's own row store.
 */
class DefaultTableCache extends TableCacheBase
{
    DefaultTableCache()
    {
        super(null);
    }

    DefaultTableCache(Table table)
    {
        super(table);
    }

    @Override
    void doRefresh(EngineSession session, int mode, int options)
    {
        TableReference table = (TableReference) this.table;

        // The store is emptied first so that a refresh replaces the previous load instead of
        // adding to it.
        table.getRowStore(session).clear();
        new TableRef(table, null, 0).read(session);
        // The state becomes loaded only after the read returns; if the read throws, the state is
        // left unchanged.
        cacheState.state = STATE_LOADED;
    }
}
