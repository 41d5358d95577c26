package com.ellefen.cassandracloud.sql;

/**
 * One table occurrence in a FROM clause: the table, its alias, its position among all the ranges
 * of a statement, and the conditions its iterator applies. The ON condition of a join is the
 * non-index condition of whereConditions[0]; a LEFT join also sets checkUnmatched.
 */
public class RangeDefinition
{
    int rangePosition;

    TableReference rangeTable;

    String alias;

    /** The column names given after the alias of a derived table, or null. */
    Names.ObjectName[] columnNames;

    /**
     * One slot per column of the table; prepare sizes it once the width is known.
     */
    Object[] emptyData;

    RowRange[] joinConditions;

    RowRange[] whereConditions;

    boolean tracksRowIds;

    Expression extraCondition;

    boolean checkUnmatched;

    int scanFlags;

    RangeDefinition(TableReference table, String alias, int position)
    {
        this.rangeTable      = table;
        this.alias           = alias;
        this.rangePosition   = position;
        // Each condition set starts with one RowRange; prepare gives both the primary index, and
        // an index condition added later may replace it.
        this.joinConditions  = new RowRange[] { new RowRange(this, true) };
        this.whereConditions = new RowRange[] { new RowRange(this, false) };
    }

    boolean isColumnSpec()
    {
        return false;
    }

    /**
     * Sets up the empty row and the index of both condition sets once the table's columns are
     * known.
     */
    void prepare()
    {
        // A derived table takes its column names before its width and primary index are read
        // below.
        if (rangeTable instanceof DerivedTable)
        {
            ((DerivedTable) rangeTable).applyColumns(columnNames);
        }

        emptyData = new Object[rangeTable.getRowWidth()];
        joinConditions[0].index  = rangeTable.getPrimaryIndex();
        whereConditions[0].index = rangeTable.getPrimaryIndex();
    }

    /**
     * Takes the WHERE condition of the statement the range belongs to.
     */
    void setCondition(Expression where)
    {
    }

    /**
     * Fills the range's table before its rows are iterated.
     */
    void load(EngineSession session)
    {
    }
}
