package com.ellefen.cassandracloud.sql;

/**
 * A stored row: its values and an id that is unique within its row store.
 */
public class Row
{
    /**
     * The id never changes after construction; only the data array can be replaced.
     */
    final long id;

    public Object[] data;

    public Row(long id, Object[] data)
    {
        this.id   = id;
        this.data = data;
    }

    public long getId()
    {
        return id;
    }

    public Object[] getData()
    {
        return data;
    }
}
