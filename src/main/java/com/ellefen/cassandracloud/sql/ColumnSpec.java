package com.ellefen.cassandracloud.sql;

/**
 * A range over a derived table joined on key columns: the columns and the expressions that give
 * their values.
 */
public class ColumnSpec extends RangeDefinition
{
    /**
     * Each column listed here takes its value from an expression in keyExpressions.
     */
    int[] columnIndexes;

    Expression[] keyExpressions;

    ColumnSpec(TableReference table, String alias, int position)
    {
        super(table, alias, position);
    }

    @Override
    boolean isColumnSpec()
    {
        return true;
    }
}
