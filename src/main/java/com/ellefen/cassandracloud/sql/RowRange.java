package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.index.Index;

/**
 * The conditions of one range: those served by an index (the key values and the operator of the
 * last key column) and those tested on each row.
 */
public class RowRange
{
    Expression nonIndexCondition;

    Expression terminalCondition;

    Expression endCondition;

    Expression excludeCondition;

    boolean isFalse;

    boolean reversed;

    final boolean isJoin;

    Index index;

    Expression[] indexConditions;

    int indexedColumns;

    int opType;

    RowRange(RangeDefinition range, boolean isJoin)
    {
        this.isJoin = isJoin;
    }

    /**
     * The conditions compare the index columns with key values, the column on the left; the last
     * one gives the operator.
     */
    void addIndexCondition(Expression[] conditions, Index index, int count)
    {
        this.indexConditions = conditions;
        this.index           = index;
        this.indexedColumns  = count;
        // The operator of the last key column sets the scan; count must be at least 1, or
        // conditions[-1] throws.
        this.opType          = conditions[count - 1].getOpType();
    }

    /**
     * ANDs a condition into the end condition, which stops the scan at the first row failing it.
     */
    void addCondition(Expression condition)
    {
        // The first condition is kept as it is; later ones are ANDed onto it.
        endCondition = endCondition == null ? condition : Expression.and(endCondition, condition);
    }

    /**
     * ANDs a condition into the conditions tested on each row.
     */
    void addFilter(Expression condition)
    {
        nonIndexCondition = nonIndexCondition == null ? condition
            : Expression.and(nonIndexCondition, condition);
    }

    /**
     * An index counts as used only after addIndexCondition; the primary index set by prepare alone
     * does not make this true.
     */
    boolean hasIndex()
    {
        return indexConditions != null;
    }
}
