package com.ellefen.cassandracloud.sql;

/** The ORDER BY keys of a query: column positions with their direction and null placement. */
public class SortInfo {

    public final int size;
    public final int[] columns;
    public final boolean[] descending;
    public final boolean[] nullsLast;

    public SortInfo(int[] columns, boolean[] descending, boolean[] nullsLast) {
        // size is the number of keys; descending and nullsLast are read at the same positions, so
        // they need at least that many entries.
        this.size = columns.length;
        this.columns = columns;
        this.descending = descending;
        this.nullsLast = nullsLast;
    }

    public int getKeyCount() {
        return size;
    }
}
