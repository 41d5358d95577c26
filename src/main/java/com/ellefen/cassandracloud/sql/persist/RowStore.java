package com.ellefen.cassandracloud.sql.persist;

import java.util.ArrayList;

import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.Row;

/**
 * The rows of one table in memory, in insertion order; modCount changes with every insert or
 * delete so indexes know when to sort again.
 */
public class RowStore implements Persister
{
    public final ArrayList<Row> rows = new ArrayList<Row>();

    public int modCount;

    private long nextId;

    @Override
    public Row insert(Object[] data)
    {
        // Ids start at 0 and are never reused, not even after delete or clear.
        Row row = new Row(nextId++, data);

        rows.add(row);
        modCount++;

        return row;
    }

    public void delete(Row row)
    {
        // remove matches by equals; only a row that was present moves modCount.
        if (rows.remove(row))
        {
            modCount++;
        }
    }

    @Override
    public void clear()
    {
        rows.clear();
        // Counts once for any number of rows, even for an empty store.
        modCount++;
    }

    /**
     * Touches a held row: the values stay, the change count moves on.
     */
    public void refreshRow(EngineSession session, Row row)
    {
        modCount++;
    }
}
