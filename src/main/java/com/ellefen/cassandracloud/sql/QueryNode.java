package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.lib.ArrayUtil;
import com.ellefen.cassandracloud.sql.lib.ValueArray;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.result.ResultMetaData;

/**
 * A query expression: one SELECT (QuerySpec) or a set operation over two (SetQueryNode), with
 * its ORDER BY, LIMIT and OFFSET. The NodeSpec part describes the rows it sorts: the visible
 * columns, then any hidden ORDER BY values.
 */
public abstract class QueryNode extends SortSpec
{
    public boolean referenced;

    OrderByNode[] orderBy;

    Expression limit;

    Expression offset;

    ValueArray columnList = new ValueArray();

    ResultMetaData metaData;

    /**
     * Binds the column references and works out the result columns.
     */
    abstract void resolve(EngineSession session);

    public abstract Result execute(EngineSession session, int maxRows);

    public void prepare(EngineSession session)
    {
        resolve(session);
    }

    /**
     * Results are always built whole, so a dependent or materialized use needs nothing more.
     */
    public void markDependent()
    {
    }

    public void markMaterialized()
    {
    }

    public boolean isUpdatable()
    {
        return false;
    }

    public boolean isInsertable()
    {
        return false;
    }

    public int[] getColumnMap()
    {
        // Visible columns map to themselves: 0 .. count - 1.
        int[] map = new int[getColumnCount()];

        ArrayUtil.fillSequence(map);

        return map;
    }

    public TableReference getBaseTable()
    {
        return null;
    }

    public ValueArray getColumnList()
    {
        return columnList;
    }

    public int getColumnCount()
    {
        return visibleColumnCount;
    }

    /**
     * Sets the result columns: the visible ones are listed by name.
     */
    final void setColumns(ColumnValue[] columns, int visible)
    {
        this.columns            = columns;
        this.visibleColumnCount = visible;

        // Only the visible columns are listed by name. Hidden ORDER BY values cannot be reached by
        // name.
        for (int i = 0; i < visible; i++)
        {
            columnList.add(columns[i].getName(), columns[i]);
        }

        metaData = ResultMetaData.of(columns, visible);
    }

    /**
     * The value of LIMIT or OFFSET; 0 when not given.
     */
    static int count(EngineSession session, Expression e)
    {
        Object value = e == null ? null : e.getValue(session);

        // A missing or null value gives 0, and intValue truncates any other Number. For LIMIT, 0
        // counts as no limit, so LIMIT 0 returns all rows.
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * The skip and fetch counts for the sort cursor; no limit is the largest count that the skip
     * can be added to without overflow.
     */
    int[] limits(EngineSession session, int maxRows)
    {
        int skip  = count(session, offset);
        int fetch = count(session, limit);

        // A positive maxRows caps the fetch. With LIMIT 50 and maxRows 10 the fetch is 10, and
        // with no LIMIT it is also 10.
        if (maxRows > 0 && (fetch == 0 || maxRows < fetch))
        {
            fetch = maxRows;
        }

        // With OFFSET 5 and no limit the fetch is Integer.MAX_VALUE - 5, so skip plus fetch is
        // exactly Integer.MAX_VALUE.
        return new int[] { skip, fetch == 0 ? Integer.MAX_VALUE - skip : fetch };
    }
}
