package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.types.BytesValue;

/**
 * What a cursor needs to know of a query node: its columns (the visible ones first, then the
 * hidden sort values), and whether duplicates are removed or the rows must stay in memory.
 */
public class NodeSpec {

    public boolean distinct;
    public boolean deduplicate;
    public boolean inMemoryOnly;
    public int visibleColumnCount;
    /**
     * The visible columns come first, then the hidden sort values after visibleColumnCount.
     */
    public ColumnValue[] columns = ColumnValue.EMPTY_ARRAY;

    /** An estimate of the bytes a row takes in memory. */
    public int rowSize(Object[] row) {
        // Each row costs 16 bytes plus 8 per slot. A row holding one 5-character String comes to
        // 16 + 8 + 40 + 10 = 74.
        int size = 16 + 8 * row.length;
        for (Object value : row) {
            if (value instanceof String) {
                size += 40 + 2 * ((String) value).length();
            } else if (value instanceof BytesValue) {
                size += 32 + ((BytesValue) value).getBytes().length;
            } else if (value != null) {
                size += 24;
            }
        }
        return size;
    }
}
