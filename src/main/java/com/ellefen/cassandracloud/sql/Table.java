package com.ellefen.cassandracloud.sql;

/**
 * A table as the cache sees it: its name, whether caching is on, and its cache settings.
 */
public abstract class Table extends TableSpec
{
    public Names.ObjectName tableId;

    public boolean cacheEnabled;

    /** The cache of the table's rows, once caching is set up. */
    TableCacheBase cache;

    int cacheMode;

    /** Milliseconds after which a loaded cache is refreshed; 0 for never. */
    long refreshInterval;

    public abstract int getTableType();

    /** The name the table's rows are cached under. */
    public String getCachedName(String name)
    {
        // The cached name is the given name, unchanged.
        return name;
    }

    public int getCacheMode()
    {
        return cacheMode;
    }

    public long getRefreshInterval()
    {
        return refreshInterval;
    }

    /**
     * The table's name object is the lock key, so it is null until tableId is set.
     */
    public Object getLockKey()
    {
        return tableId;
    }
}
