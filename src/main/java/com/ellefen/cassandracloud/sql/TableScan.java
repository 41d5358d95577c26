package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.navigator.RowSetNavigator;
import com.ellefen.cassandracloud.sql.result.Result;

/**
 * A data change statement on one table: 1101 INSERT, 1102 UPDATE or 1103 DELETE. It gathers the
 * rows to change and hands them to applyRows, which writes them; only an adapter table (see
 * CachedTableScan) takes changes.
 */
public class TableScan extends CompiledStatement
{
    final TableReference target;

    /** The range of the target that UPDATE and DELETE read; null for INSERT. */
    final RangeDefinition targetRange;

    final RangeDefinition[] ranges;

    /** INSERT: the columns given; UPDATE: the columns set. */
    int[] columns;

    /** UPDATE: the new value of each column set. */
    Expression[] values;

    /** INSERT: the VALUES rows, or else the query that gives the rows. */
    Expression[][] rows;

    QueryNode insertQuery;

    Expression where;

    TableScan(EngineSession session, TableReference target, RangeDefinition targetRange,
        RangeDefinition[] ranges, QueryCompiler.CompileContext options, boolean noWhere, int kind)
    {
        super(kind, 2002, null);

        this.target      = target;
        this.targetRange = targetRange;
        this.ranges      = ranges;

        setCompileOptions(session, options);
    }

    /**
     * Binds the values and the WHERE condition to the target's range; a parameter given as a
     * column value takes the column's type.
     */
    @Override
    public void resolve(EngineSession session)
    {
        QueryCompiler.CompileContext context = ((StatementCompiler) session.compiler).context;

        for (Expression[] row : rows)
        {
            // Each VALUES row needs exactly one value per listed column.
            if (row.length != columns.length)
            {
                throw ErrorCheck.error(5512);
            }

            for (int i = 0; i < row.length; i++)
            {
                typeValue(row[i], columns[i]);
                row[i].resolve(session, null);
            }
        }

        if (insertQuery != null)
        {
            insertQuery.resolve(session);

            if (insertQuery.getColumnCount() != columns.length)
            {
                throw ErrorCheck.error(5512);
            }
        }

        // INSERT has no range, so the values and WHERE are only bound for UPDATE and DELETE.
        if (targetRange == null)
        {
            return;
        }

        targetRange.prepare();
        // Column references resolve against these ranges; the finally block pops them even when
        // resolving throws.
        context.push(ranges);

        try
        {
            for (int i = 0; i < values.length; i++)
            {
                typeValue(values[i], columns[i]);
                values[i].resolve(session, null);
            }

            if (where != null)
            {
                where.resolve(session, null);
            }
        }
        finally
        {
            context.pop();
        }

        // The range gets the condition only after it is resolved, so getRestriction sees bound
        // column positions.
        targetRange.setCondition(where);
    }

    private void typeValue(Expression e, int column)
    {
        // Only an untyped parameter changes. The expression and its parameter both take the
        // column's type.
        if (e.opType == Expression.PARAMETER && e.dataType == null)
        {
            e.dataType = e.parameter.type = target.columnTypes[column];
        }
    }

    /**
     * INSERT: the new full rows, with the given and the key columns selected. UPDATE and DELETE:
     * each row of the target that passes WHERE, with its new values for UPDATE.
     */
    @Override
    Result getResult(EngineSession session)
    {
        RowSetNavigator changes = new RowSetNavigator(type);
        int width = target.getRowWidth();

        changes.columns = columns;

        if (type == 1101)
        {
            RowNavigator source = insertQuery == null ? null
                : insertQuery.execute(session, 0).getNavigator();

            // Key columns are always selected, even when the INSERT does not list them.
            changes.selection = new boolean[width];

            for (int k : target.keyColumns)
            {
                changes.selection[k] = true;
            }

            for (int c : columns)
            {
                changes.selection[c] = true;
            }

            // This loop counts either the VALUES rows or the query's rows; n indexes rows only
            // when there is no query.
            for (int n = 0; source == null ? n < rows.length : source.next(); n++)
            {
                Object[] row = new Object[width];

                for (int i = 0; i < columns.length; i++)
                {
                    // Each value is converted to its column's type; columns that are not listed
                    // stay null.
                    row[columns[i]] = target.columnTypes[columns[i]].convert(session,
                        source == null ? rows[n][i].getValue(session) : source.getCurrent()[i], null);
                }

                changes.add(row);
            }
        }
        else
        {
            targetRange.load(session);

            IndexRangeIterator it = new IndexRangeIterator(session, targetRange);

            // The iterator is registered under the range's position so that WHERE and the new
            // values read its current row.
            session.context.rangeIterators[targetRange.rangePosition] = it;

            try
            {
                while (it.next())
                {
                    if (where == null || where.testCondition(session))
                    {
                        // A clone keeps the current row unchanged; DELETE passes null as the new
                        // row.
                        Object[] row = type == 1102 ? it.getCurrent().clone() : null;

                        for (int i = 0; row != null && i < columns.length; i++)
                        {
                            row[columns[i]] = target.columnTypes[columns[i]].convert(session,
                                values[i].getValue(session), null);
                        }

                        changes.add(it.getCurrentRow(), row);
                    }
                }
            }
            finally
            {
                // The iterator is released even when WHERE or a conversion throws.
                it.release();
            }
        }

        return Result.newUpdateCount(applyRows(session, target, changes));
    }

    /**
     * Writes the changes to the table and returns their count; a table that is not an adapter
     * table takes no changes.
     */
    int applyRows(EngineSession session, TableReference table, RowSetNavigator changes)
    {
        // Here every table rejects changes with error 5558 and the table's name, and nothing is
        // written.
        throw ErrorCheck.error(5558, table.getName().toString());
    }
}
