package com.ellefen.cassandracloud.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.navigator.RowIterator;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.navigator.SortCursor;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * One SELECT: its ranges (joined in FROM order, each join's ON condition tested by the range's
 * iterator), its WHERE condition (tested on each joined row), its GROUP BY and its select list.
 */
public class QuerySpec extends QueryNode
{
    RangeDefinition[] ranges = new RangeDefinition[0];

    final ArrayList<Expression> select = new ArrayList<Expression>();

    Expression where;

    Expression[] groupBy = new Expression[0];

    /** The aggregate functions of the values when the rows are grouped, else null. */
    private Expression[] aggregates;

    /** The select list after * is expanded, then the hidden ORDER BY values. */
    Expression[] values;

    boolean isDistinct;

    boolean isGrouped;

    boolean isAggregated;

    @Override
    void resolve(EngineSession session)
    {
        // Assumes the session's compiler is a StatementCompiler.
        QueryCompiler.CompileContext context = ((StatementCompiler) session.compiler).context;

        for (RangeDefinition range : ranges)
        {
            if (range.rangeTable instanceof DerivedTable)
            {
                DerivedTable table = (DerivedTable) range.rangeTable;

                // This runs before this query's scope is pushed. VALUES rows and derived tables
                // see the outer queries but not the other ranges of this FROM.
                if (table.owner != null)
                {
                    table.owner.resolve(session, null);
                }

                context.resolveTable(session, table);
            }

            // The range is prepared only after its table's columns are set up by resolveTable.
            range.prepare();
        }

        ArrayList<Expression> list = new ArrayList<Expression>();
        int[] keys;
        boolean[] descending;
        boolean[] nullsLast;

        context.push(ranges);

        try
        {
            for (RangeDefinition range : ranges)
            {
                // ON conditions are resolved with every range of this FROM in scope, including
                // those joined later.
                if (range.whereConditions[0].nonIndexCondition != null)
                {
                    range.whereConditions[0].nonIndexCondition.resolve(session, null);
                }
            }

            for (Expression e : select)
            {
                if (e.opType == Expression.COLUMN && e.columnRef.name == null)
                {
                    expand(e.columnRef, list);
                }
                else
                {
                    e.resolve(session, null);
                    list.add(e);
                }
            }

            if (where != null)
            {
                where.resolve(session, null);
            }

            for (Expression e : groupBy)
            {
                e.resolve(session, null);
            }

            // Without ORDER BY, every select column is a key in select order, which DISTINCT uses
            // to sort.
            int count = orderBy == null ? list.size() : orderBy.length;

            keys       = new int[count];
            descending = new boolean[count];
            nullsLast  = new boolean[count];

            for (int i = 0; i < count; i++)
            {
                keys[i] = i;

                if (orderBy != null)
                {
                    // This may append hidden columns, so it runs while the scopes are still
                    // pushed.
                    keys[i]       = orderColumn(session, orderBy[i], list);
                    descending[i] = orderBy[i].isDescending();
                    nullsLast[i]  = orderBy[i].isNullsLast();
                }
            }
        }
        finally
        {
            context.pop();
        }

        values = list.toArray(new Expression[0]);

        isAggregated = Arrays.stream(values).anyMatch(Expression::isAggregate);

        if (isGrouped || isAggregated)
        {
            ArrayList<Expression> functions = new ArrayList<Expression>();

            for (Expression e : values)
            {
                // Every value, hidden ORDER BY values included, must be constant within a group.
                if (!isGroupValue(e, functions))
                {
                    throw ErrorCheck.error(5515, e.toSql());
                }
            }

            aggregates = functions.toArray(new Expression[0]);
        }

        for (RangeDefinition range : ranges)
        {
            // WHERE is handed to every range only once all of it is resolved.
            range.setCondition(where);
        }

        ColumnValue[] columns = new ColumnValue[values.length];

        for (int i = 0; i < columns.length; i++)
        {
            Expression e = values[i];
            // The name is the alias, else the column's name, else the position: the third value is
            // "C3".
            String name = e.alias != null ? e.alias
                : e.opType == Expression.COLUMN ? e.columnRef.name : Names.forIndex(i).name;

            // a column of one of the ranges keeps its table and, unless a LEFT JOIN may leave
            // it empty, its nullability
            RangeDefinition range = e.opType != Expression.COLUMN ? null : range(e);
            ColumnValue column = range == null ? null : range.rangeTable.getColumn(e.columnIndex);

            columns[i] = new ColumnValue(new Names.ObjectName(name, null,
                column == null || column.getId() == null ? null : column.getId().parent),
                e.dataType == null || e.dataType.typeCode == 0 ? DataType.DEFAULT : e.dataType,
                column == null || column.isNullable() || range.checkUnmatched, false, null);
        }

        // Hidden ORDER BY values are kept out of the visible count.
        setColumns(columns, columns.length - hidden);

        sortInfo = new SortInfo(keys, descending, nullsLast);
        distinct = isDistinct;
    }

    /** The number of hidden ORDER BY columns. */
    private int hidden;

    /**
     * An ORDER BY item is a position, the name of a select column, or else an expression added
     * as a hidden column.
     */
    private int orderColumn(EngineSession session, OrderByNode item, ArrayList<Expression> list)
    {
        Expression e = item.firstChild();
        int visible = list.size() - hidden;

        // An integer literal is a 1-based position among the visible columns: ORDER BY 2 sorts by
        // the second.
        if (e.opType == Expression.VALUE && e.value instanceof Integer)
        {
            int position = (Integer) e.value;

            if (position < 1 || position > visible)
            {
                throw ErrorCheck.error(421, e.toSql());
            }

            return position - 1;
        }

        // An unqualified name sorts by the first select column with that alias or column name.
        if (e.opType == Expression.COLUMN && e.columnRef.table == null)
        {
            for (int i = 0; i < visible; i++)
            {
                Expression s = list.get(i);
                String name = s.alias != null ? s.alias : s.opType == Expression.COLUMN ? s.columnRef.name : null;

                if (e.columnRef.name.equals(name))
                {
                    return i;
                }
            }
        }

        // Otherwise the expression is resolved in the open scopes and sorted on as a hidden
        // column.
        item.resolve(session, null);
        list.add(e);
        hidden++;

        return list.size() - 1;
    }

    /**
     * Whether the value is the same within each group: an aggregate function (added to the list),
     * a GROUP BY expression, a column of an outer query, or made of such values.
     */
    private boolean isGroupValue(Expression e, ArrayList<Expression> functions)
    {
        // Treats the opTypes from COUNT to AVG as the aggregate functions.
        if (e.opType >= Expression.COUNT && e.opType <= Expression.AVG)
        {
            functions.add(e);
            return true;
        }

        for (Expression g : groupBy)
        {
            // Columns match by range and index. Other expressions match by their SQL text.
            if (e.opType == Expression.COLUMN ? g.opType == Expression.COLUMN
                && g.rangePosition == e.rangePosition && g.columnIndex == e.columnIndex
                : e.toSql().equals(g.toSql()))
            {
                return true;
            }
        }

        if (e.opType == Expression.COLUMN)
        {
            // A column of an outer query is constant within a group. A column of this query that
            // is not grouped is not.
            return range(e) == null;
        }

        boolean grouped = true;

        // A value with no children, such as a literal or parameter, counts as a group value.
        for (int i = 0; e.children != null && i < e.children.length; i++)
        {
            // &= rather than && keeps walking, so every aggregate under e is collected even after
            // a child fails.
            grouped &= isGroupValue(e.children[i], functions);
        }

        return grouped;
    }

    /**
     * The range of this query that a column reference reads; null for a column of an outer query.
     */
    private RangeDefinition range(Expression column)
    {
        return Arrays.stream(ranges).filter(r -> r.rangePosition == column.rangePosition).findFirst().orElse(null);
    }

    /**
     * Adds a column reference for each column of the ranges that * or t.* stands for.
     */
    private void expand(ColumnRef.Name ref, ArrayList<Expression> list)
    {
        boolean found = false;

        for (RangeDefinition range : ranges)
        {
            if (ref.table != null && !ref.table.equals(range.alias))
            {
                continue;
            }

            found = true;

            for (int i = 0; i < range.rangeTable.getRowWidth(); i++)
            {
                Expression e = new Expression(Expression.COLUMN);
                ColumnValue column = range.rangeTable.getColumn(i);

                e.columnRef     = new ColumnRef.Name(range.alias, column.getName(), column.getName());
                e.rangePosition = range.rangePosition;
                e.columnIndex   = i;
                e.dataType      = column.getType();

                list.add(e);
            }
        }

        if (!found)
        {
            throw ErrorCheck.error(421, ref.text);
        }
    }

    @Override
    public Result execute(EngineSession session, int maxRows)
    {
        RowNavigator navigator = new RowNavigator();
        int[] limits = limits(session, maxRows);

        // With no ORDER BY, DISTINCT, OFFSET, LIMIT or maxRows the rows skip the sort cursor.
        // limits[1] is Integer.MAX_VALUE only when skip is 0 and there is no fetch.
        if (orderBy == null && !isDistinct && limits[0] == 0 && limits[1] == Integer.MAX_VALUE)
        {
            addRows(session, navigator::add);
        }
        else
        {
            SortCursor cursor = new SortCursor(session, this, limits);

            addRows(session, cursor::addRow);
            cursor.endRows(session);

            while (cursor.next())
            {
                // The copy drops the hidden ORDER BY values.
                navigator.add(Arrays.copyOf(cursor.getRow(), visibleColumnCount));
            }

            cursor.close();
        }

        return Result.newDataResult(metaData, navigator);
    }

    /**
     * Passes on the values of each joined row that passes WHERE, or of each group of them when
     * the rows are grouped.
     */
    private void addRows(EngineSession session, Consumer<Object[]> sink)
    {
        if (aggregates == null)
        {
            joinRows(session, () -> sink.accept(row(session)));
            return;
        }

        LinkedHashMap<List<Object>, Object[][]> groups = new LinkedHashMap<List<Object>, Object[][]>();

        joinRows(session, () -> group(session, groups, true));

        // With GROUP BY and no rows, there are no groups and no result rows.
        if (groups.isEmpty() && !isGrouped)
        {
            // without GROUP BY the rows are one group, also when there is none
            group(session, groups, false);
        }

        for (Object[][] group : groups.values())
        {
            // The last slot of each group holds its values row.
            sink.accept(group[aggregates.length]);
        }
    }

    /**
     * Takes the current joined row (none when row is false) into its group and evaluates the
     * group's values so far; those evaluated at its last row are the group's.
     */
    private void group(EngineSession session, LinkedHashMap<List<Object>, Object[][]> groups, boolean row)
    {
        // Without GROUP BY the key is empty, so every row falls into one group.
        Object[] key = new Object[groupBy.length];

        for (int i = 0; row && i < key.length; i++)
        {
            key[i] = groupBy[i].evaluate(session);
        }

        // A List key compares by value, nulls included. The LinkedHashMap keeps the groups in
        // first-seen order.
        Object[][] group = groups.computeIfAbsent(Arrays.asList(key), k -> new Object[aggregates.length + 1][]);

        for (int i = 0; i < aggregates.length; i++)
        {
            group[i] = aggregates[i].accumulate(session, group[i], row);
        }

        group[aggregates.length] = row(session);
    }

    /**
     * Joins the ranges and runs the action on each joined row that passes WHERE. Without FROM
     * there is one row.
     */
    private void joinRows(EngineSession session, Runnable action)
    {
        // Without FROM there is one row, kept only if WHERE holds.
        if (ranges.length == 0)
        {
            if (where == null || where.testCondition(session))
            {
                action.run();
            }

            return;
        }

        IndexRangeIterator[] iterators = new IndexRangeIterator[ranges.length];

        for (int i = 0; i < ranges.length; i++)
        {
            // Each range's iterator is stored at the range's position in the session's iterator
            // table.
            ranges[i].load(session);
            iterators[i] = new IndexRangeIterator(session, ranges[i]);

            if (ranges[i].rangePosition >= session.context.rangeIterators.length)
            {
                // the query of a view that is not plain, numbered when the view was created
                session.context.rangeIterators = Arrays.copyOf(session.context.rangeIterators,
                    ranges[i].rangePosition + 1);
            }

            session.context.rangeIterators[ranges[i].rangePosition] = iterators[i];
        }

        // A single range is iterated directly. Several are chained in FROM order.
        RowIterator it = iterators.length == 1 ? iterators[0] : new ChainedRangeIterator(iterators);

        try
        {
            while (it.next())
            {
                if (where == null || where.testCondition(session))
                {
                    action.run();
                }
            }
        }
        finally
        {
            // The iterators are released even when the action throws.
            it.release();
        }
    }

    private Object[] row(EngineSession session)
    {
        Object[] row = new Object[values.length];

        for (int i = 0; i < row.length; i++)
        {
            row[i] = values[i].evaluate(session);
        }

        return row;
    }

    @Override
    public TableReference getBaseTable()
    {
        // Only a query over a single range has a base table.
        return ranges.length == 1 ? ranges[0].rangeTable.getBaseTable() : null;
    }
}
