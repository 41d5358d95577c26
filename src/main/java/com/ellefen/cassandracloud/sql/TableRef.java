package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.adapter.query.QueryExpression;

/**
 * A range of a query over an adapter table, as the adapter's query blocks see it: the table
 * behind it, the columns and conditions the query uses, and the sink of the rows the adapter
 * reads for it. The engine's range implements it.
 */
public abstract class TableRef
{
    /** The adapter table of the range. */
    public abstract TableReference getIndexTable();

    /** This range when it is the named table, else null. */
    public abstract TableRef findTable(String catalog, String schema);

    /** True for the inner side of an outer join. */
    public abstract boolean isOuter();

    /** The condition of the range's join. */
    public abstract QueryExpression getWhere();

    /** The part of the WHERE clause that restricts this range alone. */
    public abstract QueryExpression getRestriction();

    public abstract boolean[] getSelectedFlags();

    public abstract boolean[] getUsedColumns();

    public abstract void attachCursor(Connection2 session);

    public abstract void detachCursor(Connection2 session);

    /** Takes the values of a joined reference row. */
    public abstract void fetch(Connection2 session, Object[] values, boolean found);

    public abstract void resetValues();

    public abstract void resetRow();

    /** Takes a row read by the adapter, full width in table-ordinal order. */
    public abstract void addRow(Connection2 session, Object[] row, boolean last);

    /** True when an outer join keeps a parent row whose child table has no rows. */
    public abstract boolean emitsEmptyRows();
}
