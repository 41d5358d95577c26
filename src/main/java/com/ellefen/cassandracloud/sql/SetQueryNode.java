/*
 * Combines two queries with a set operation. resolve checks that both sides have the same column
 * count, gives each result column the common type of the pair and builds one sort key list that
 * ORDER BY leads. execute runs each side into its own SortCursor, converting values to those
 * types, and lets the left cursor merge the right one. It then copies the rows out under OFFSET
 * and LIMIT.
 */
package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.navigator.SortCursor;
import com.ellefen.cassandracloud.sql.result.Result;

/**
 * UNION, EXCEPT or INTERSECT of two queries. Each side is sorted into its own cursor on the same
 * keys (the ORDER BY items, then the other columns), duplicates removed unless ALL; the cursors
 * then combine in step, and OFFSET and LIMIT apply while the rows are copied out.
 */
public class SetQueryNode extends QueryNode
{
    /**
     * The switch in execute tests UNION and EXCEPT; every other value, INTERSECT included, takes
     * the default branch.
     */
    static final int UNION = 1, EXCEPT = 2, INTERSECT = 3;

    final int operation;

    final boolean all;

    final QueryNode left;

    final QueryNode right;

    SetQueryNode(int operation, boolean all, QueryNode left, QueryNode right)
    {
        this.operation = operation;
        this.all       = all;
        this.left      = left;
        this.right     = right;
    }

    @Override
    void resolve(EngineSession session)
    {
        left.resolve(session);
        right.resolve(session);

        // The left side fixes the count; the right side must match it exactly or error 5512 is
        // raised.
        int count = left.getColumnCount();

        if (right.getColumnCount() != count)
        {
            throw ErrorCheck.error(5512);
        }

        ColumnValue[] columns = new ColumnValue[count];

        for (int i = 0; i < count; i++)
        {
            // Column ids come from the left side only. The type is the common type of the two
            // sides, so both branches convert to one type before rows are compared.
            columns[i] = new ColumnValue(left.columns[i].getId(), Expression.commonType(
                left.columns[i].getType(), right.columns[i].getType()), true, false, null);
        }

        setColumns(columns, count);

        int[] keys = new int[count];
        boolean[] descending = new boolean[count];
        boolean[] nullsLast = new boolean[count];
        boolean[] used = new boolean[count];
        int k = 0;

        // ORDER BY items become the leading keys. A column named twice keeps only its first
        // direction and null placement.
        for (int i = 0; orderBy != null && i < orderBy.length; i++)
        {
            int index = position(orderBy[i].firstChild());

            if (!used[index])
            {
                used[index]      = true;
                keys[k]          = index;
                descending[k]    = orderBy[i].isDescending();
                nullsLast[k++]   = orderBy[i].isNullsLast();
            }
        }

        // The remaining columns follow in position order with default flags. Example: three
        // columns and ORDER BY 2 DESC give keys [1, 0, 2] and descending [true, false, false].
        // Every column is a key, so equal rows sort next to each other.
        for (int i = 0; i < count; i++)
        {
            if (!used[i])
            {
                keys[k++] = i;
            }
        }

        sortInfo     = new SortInfo(keys, descending, nullsLast);
        // Duplicates are removed unless ALL was given.
        deduplicate  = !all;
        inMemoryOnly = true;
    }

    /**
     * An ORDER BY item of a set operation is a position or the name of a result column.
     */
    private int position(Expression e)
    {
        // An integer literal counts from 1 over the visible columns, so ORDER BY 2 gives 1. A
        // literal out of range falls through to the name search.
        if (e.opType == Expression.VALUE && e.value instanceof Integer
            && (Integer) e.value >= 1 && (Integer) e.value <= visibleColumnCount)
        {
            return (Integer) e.value - 1;
        }

        // The name search runs only for a column reference. Anything that matches neither rule
        // raises error 421.
        for (int i = 0; e.opType == Expression.COLUMN && i < visibleColumnCount; i++)
        {
            if (columns[i].getName().equals(e.columnRef.name))
            {
                return i;
            }
        }

        throw ErrorCheck.error(421, e.toSql());
    }

    @Override
    public Result execute(EngineSession session, int maxRows)
    {
        // limits[0] is the number of rows to skip and limits[1] the most rows to return.
        int[] limits = limits(session, maxRows);
        SortCursor result = branch(session, left);
        SortCursor other = branch(session, right);

        switch (operation)
        {
            case UNION :
                if (all)
                {
                    result.unionAll(session, other);
                }
                else
                {
                    result.union(session, other);
                }
                break;

            case EXCEPT :
                if (all)
                {
                    result.exceptAll(session, other);
                }
                else
                {
                    result.except(session, other);
                }
                break;

            default :
                if (all)
                {
                    result.intersectAll(session, other);
                }
                else
                {
                    result.intersect(session, other);
                }
        }

        RowNavigator navigator = new RowNavigator();

        // Skipped rows count toward neither bound. Example: OFFSET 2 LIMIT 3 over 10 combined rows
        // copies the 3rd to the 5th row.
        for (int skip = limits[0]; navigator.size() < limits[1] && result.next(); )
        {
            if (skip > 0)
            {
                skip--;
            }
            else
            {
                navigator.add(result.getRow());
            }
        }

        result.close();
        other.close();

        return Result.newDataResult(metaData, navigator);
    }

    /**
     * The rows of one side, converted to the result column types, in a cursor of their own.
     */
    private SortCursor branch(EngineSession session, QueryNode query)
    {
        // The cursor has bounds 0 and Integer.MAX_VALUE, so neither side is cut; OFFSET and LIMIT
        // apply only after the combine.
        SortCursor cursor = new SortCursor(session, this, new int[] { 0, Integer.MAX_VALUE });
        // The side runs with maxRows 0.
        RowNavigator rows = query.execute(session, 0).getNavigator();

        while (rows.next())
        {
            // Each row is cut to the visible columns and each value is converted to the result
            // column's type.
            Object[] row = new Object[visibleColumnCount];

            for (int i = 0; i < row.length; i++)
            {
                row[i] = columns[i].getType().convert(session, rows.getCurrent()[i], null);
            }

            cursor.addRow(row);
        }

        return cursor;
    }
}
