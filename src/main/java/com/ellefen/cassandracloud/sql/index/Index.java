package com.ellefen.cassandracloud.sql.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.Row;
import com.ellefen.cassandracloud.sql.navigator.NavigationResult;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.persist.RowStore;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * Ordered index over the rows of a row store. The rows are sorted by key (nulls first, ties in
 * insertion order) when the store has changed since the last sort, and searched by binary search.
 */
public class Index implements IndexFinder
{
    final String name;

    final int[] columns;

    /**
     * While this is null, the first call always sorts.
     */
    private RowStore sortedStore;

    private int sortedCount = -1;

    private Row[] sorted;

    public Index(String name, int[] columns)
    {
        this.name    = name;
        // No key columns: every row compares equal, rows stay in store order and find returns them
        // all.
        this.columns = columns == null ? new int[0] : columns;
    }

    public int[] getColumns()
    {
        return columns;
    }

    public String getName()
    {
        return name;
    }

    public RowNavigator emptyIterator()
    {
        return new RowNavigator(Collections.emptyList());
    }

    public RowNavigator firstRow(EngineSession session, RowStore store, int flags)
    {
        Row[] rows = sorted(store);

        return navigator(rows, 0, rows.length, false);
    }

    public RowNavigator lastRow(EngineSession session, RowStore store, int flags)
    {
        Row[] rows = sorted(store);

        return navigator(rows, 0, rows.length, true);
    }

    /**
     * Positions on the first row that can satisfy key opType key for the last of the count key
     * columns; the earlier key columns must be equal. EQUAL returns only the run of equal keys,
     * the other operators scan to the end of the run of equal leading keys: 41 to 43 from the
     * first key above (or, with a null key, from the first non-null key), 47 from the nulls, 48
     * and 74 from the first non-null key.
     */
    public RowNavigator findFirstRow(EngineSession session, RowStore store, Object[] keys, int count,
        int flags, int opType, boolean reversed, boolean[] unused)
    {
        Row[] rows = sorted(store);

        if (opType == 40)
        {
            for (int i = 0; i < count; i++)
            {
                // An equality search with any null key finds no rows.
                if (keys[i] == null)
                {
                    return emptyIterator();
                }
            }

            return navigator(rows, first(rows, 0, rows.length, r -> compareToKey(r, keys, count) >= 0),
                first(rows, 0, rows.length, r -> compareToKey(r, keys, count) > 0), reversed);
        }

        // from..to is the run whose first count-1 keys equal the search key; with count 1 that is
        // every row.
        int from = first(rows, 0, rows.length, r -> compareToKey(r, keys, count - 1) >= 0);
        int to   = first(rows, from, rows.length, r -> compareToKey(r, keys, count - 1) > 0);
        int col  = columns[count - 1];
        Object key = keys[count - 1];

        if (opType != 47)
        {
            // Nulls sort first within the run, so this is a binary search for the first non-null
            // key.
            if (key == null || opType == 43 || opType == 48 || opType == 74)
            {
                from = first(rows, from, to, r -> r[col] != null);
            }
            else
            {
                // Operator 41 starts past the keys equal to key; any other operator here starts at
                // the first equal key.
                from = first(rows, from, to, r -> r[col] != null
                    && compareNullsFirst(r[col], key) >= (opType == 41 ? 1 : 0));
            }
        }

        return navigator(rows, from, to, reversed);
    }

    @Override
    public NavigationResult find(EngineSession session, RowStore store, Object[] rowData)
    {
        Object[] keys = new Object[columns.length];

        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = rowData[columns[i]];
        }

        Row[] rows = sorted(store);
        int from = first(rows, 0, rows.length, r -> compareToKey(r, keys, keys.length) >= 0);
        int to   = first(rows, from, rows.length, r -> compareToKey(r, keys, keys.length) > 0);

        // Matches on all key columns; the list is a view of the cached sorted array.
        return new NavigationResult(Arrays.asList(rows).subList(from, to));
    }

    private Row[] sorted(RowStore store)
    {
        // One cached sort per index: a different store object, or a changed modCount, sorts again.
        if (store != sortedStore || store.modCount != sortedCount)
        {
            // Sorting a copy leaves the order of the store's own list untouched.
            Row[] rows = store.rows.toArray(new Row[0]);

            if (columns.length > 0)
            {
                // The sort is stable, so rows with equal keys keep their insertion order.
                Arrays.sort(rows, (a, b) -> compareToKey(a.data, b.data, columns, columns.length));
            }

            sorted      = rows;
            sortedStore = store;
            sortedCount = store.modCount;
        }

        return sorted;
    }

    private int compareToKey(Object[] row, Object[] keys, int count)
    {
        for (int i = 0; i < count; i++)
        {
            int c = compareNullsFirst(row[columns[i]], keys[i]);

            if (c != 0)
            {
                return c;
            }
        }

        return 0;
    }

    private static int compareToKey(Object[] a, Object[] b, int[] cols, int count)
    {
        for (int i = 0; i < count; i++)
        {
            int c = compareNullsFirst(a[cols[i]], b[cols[i]]);

            if (c != 0)
            {
                return c;
            }
        }

        return 0;
    }

    /** The first position in from..to where the test holds; the test must hold to the end once it does. */
    private static int first(Row[] rows, int from, int to, Predicate<Object[]> test)
    {
        while (from < to)
        {
            // Unsigned shift keeps the midpoint right even if from + to overflows.
            int mid = (from + to) >>> 1;

            if (test.test(rows[mid].data))
            {
                // The test must be false then true across from..to; when it never holds, to is
                // returned.
                to = mid;
            }
            else
            {
                from = mid + 1;
            }
        }

        return from;
    }

    private static RowNavigator navigator(Row[] rows, int from, int to, boolean reversed)
    {
        List<Row> list = Arrays.asList(rows).subList(from, to);

        if (reversed)
        {
            // The sub-list is a view of the cached array, so it is copied before reversing to keep
            // the cache in key order.
            list = new ArrayList<Row>(list);
            Collections.reverse(list);
        }

        return new RowNavigator(list);
    }

    static int compareNullsFirst(Object a, Object b)
    {
        return DataType.DEFAULT.compare(a, b);
    }
}
