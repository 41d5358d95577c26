package com.ellefen.cassandracloud.sql;

import java.util.Arrays;

import com.ellefen.cassandracloud.adapter.query.ArrayEvalNode;
import com.ellefen.cassandracloud.adapter.query.ColumnRefNode;
import com.ellefen.cassandracloud.adapter.query.EvaluatorNode;
import com.ellefen.cassandracloud.adapter.query.QueryExpression;
import com.ellefen.cassandracloud.adapter.query.SelectBlock;

/**
 * A range over an adapter table, as the adapter's query blocks see it. Before its rows are
 * iterated, load reads them through a SelectBlock into a fresh copy of the table (or into the
 * table itself when it is cached), restricted by the conditions of WHERE that the adapter can
 * pass on to the data source; the engine still tests the whole WHERE on the rows read.
 */
public class TableRef extends RangeDefinition
{
    /** Adapter comparison kinds for the engine's =, >=, >, < and <=. */
    private static final int[][] KINDS = { { Expression.EQUAL, 21 }, { Expression.GREATER_EQUAL, 22 },
        { Expression.GREATER, 23 }, { Expression.SMALLER, 24 }, { Expression.SMALLER_EQUAL, 25 } };

    /** The table of the catalog. */
    final IndexTableReference base;

    /** The WHERE condition of the statement the range belongs to. */
    Expression condition;

    private final boolean[] usedColumns;

    TableRef(TableReference table, String alias, int position)
    {
        super(table, alias, position);

        this.base        = (IndexTableReference) table;
        // Every column is read and selected; the two flag getters return this same array, so a
        // change through one shows in the other.
        this.usedColumns = new boolean[table.getRowWidth()];

        Arrays.fill(usedColumns, true);
    }

    @Override
    void setCondition(Expression where)
    {
        condition = where;
    }

    @Override
    void load(EngineSession session)
    {
        // A cached table is shared and refreshed in place. Otherwise each load makes a fresh copy,
        // so rows from an earlier load never pile up.
        if (base.cacheEnabled)
        {
            base.cache.refresh(session, 0, 0);
            rangeTable = base;
        }
        else
        {
            rangeTable = base.copy(session, 4);
            read(session);
        }

        // The primary index must come from the table chosen above, which can differ from load to
        // load.
        joinConditions[0].index  = rangeTable.getPrimaryIndex();
        whereConditions[0].index = rangeTable.getPrimaryIndex();
    }

    /**
     * Reads the rows of the adapter table into the range's table.
     */
    void read(EngineSession session)
    {
        SelectBlock block = new SelectBlock(this, null);

        block.bindColumns();
        block.fetchRows(session, null, null);
    }

    /**
     * The AND-ed comparisons of WHERE between a column of this range and a constant or a
     * parameter, and its IN lists of such values, as a condition for the adapter.
     */
    public QueryExpression getRestriction()
    {
        return restriction(condition);
    }

    private QueryExpression restriction(Expression e)
    {
        if (e == null)
        {
            return null;
        }

        // Only AND is split into its sides. OR, NOT and other operators fall through and give no
        // restriction; the engine still tests the whole WHERE.
        if (e.opType == Expression.AND)
        {
            return QueryExpression.combineAnd(restriction(e.children[0]), restriction(e.children[1]));
        }

        // An IN that has a table attached is left out. Every list element must be a value or a
        // parameter, or the whole IN gives no restriction.
        if (e.opType == Expression.IN && e.table == null && isColumn(e.children[0]))
        {
            for (int i = 1; i < e.children.length; i++)
            {
                if (!isValue(e.children[i]))
                {
                    return null;
                }
            }

            return new ArrayEvalNode(column(e.children[0]),
                new SqlExpression(Arrays.copyOfRange(e.children, 1, e.children.length)));
        }

        // Only column op value matches here, for example c >= ? becomes the adapter kind paired
        // with GREATER_EQUAL.
        for (int[] kind : KINDS)
        {
            if (e.opType == kind[0] && isColumn(e.children[0]) && isValue(e.children[1]))
            {
                return new EvaluatorNode(kind[1], column(e.children[0]), new SqlExpression(e.children[1]));
            }
        }

        // value op column: the same comparison the other way round
        for (int[] kind : KINDS)
        {
            // Mirror the operator: 5 > c holds exactly when c < 5, so a GREATER with the value
            // first matches the SMALLER entry. EQUAL stays as it is.
            int op = kind[0] == Expression.GREATER ? Expression.SMALLER
                : kind[0] == Expression.SMALLER ? Expression.GREATER
                : kind[0] == Expression.GREATER_EQUAL ? Expression.SMALLER_EQUAL
                : kind[0] == Expression.SMALLER_EQUAL ? Expression.GREATER_EQUAL : kind[0];

            if (e.opType == op && isValue(e.children[0]) && isColumn(e.children[1]))
            {
                return new EvaluatorNode(kind[1], column(e.children[1]), new SqlExpression(e.children[0]));
            }
        }

        return null;
    }

    private boolean isColumn(Expression e)
    {
        // A column of another range in the same statement does not match, so its conditions stay
        // with the engine.
        return e.opType == Expression.COLUMN && e.rangePosition == rangePosition;
    }

    private static boolean isValue(Expression e)
    {
        return e.opType == Expression.VALUE || e.opType == Expression.PARAMETER;
    }

    private ColumnRefNode column(Expression e)
    {
        return new ColumnRefNode(base.tableMeta.getField(e.columnIndex));
    }

    /** The adapter table of the range. */
    public TableReference getIndexTable()
    {
        return rangeTable;
    }

    /** This range when it is the named table, else null. */
    public TableRef findTable(String catalog, String schema)
    {
        // A null catalog matches any range. Otherwise it must equal the alias or the table's name;
        // schema is never compared.
        return catalog == null || catalog.equals(alias) || catalog.equals(base.getName().name) ? this : null;
    }

    /** True for the inner side of an outer join. */
    public boolean isOuter()
    {
        return checkUnmatched;
    }

    /** The condition of the range's join; joins are not passed on to the adapter. */
    public QueryExpression getWhere()
    {
        return null;
    }

    public boolean[] getSelectedFlags()
    {
        return usedColumns;
    }

    public boolean[] getUsedColumns()
    {
        return usedColumns;
    }

    public void attachCursor(EngineSession session)
    {
    }

    public void detachCursor(EngineSession session)
    {
    }

    /** Takes the values of a joined reference row. */
    public void fetch(EngineSession session, Object[] values, boolean found)
    {
        // The found flag is ignored; every row given is added.
        addRow(session, values, false);
    }

    public void resetValues()
    {
    }

    public void resetRow()
    {
    }

    /** Takes a row read by the adapter, full width in table-ordinal order. */
    public void addRow(EngineSession session, Object[] row, boolean last)
    {
        // The last flag is ignored. rangeTable must already be set, as load does, before rows
        // arrive.
        rangeTable.getRowStore(session).insert(row);
    }

    /** True when an outer join keeps a parent row whose child table has no rows. */
    public boolean emitsEmptyRows()
    {
        return false;
    }
}
