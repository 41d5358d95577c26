package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.adapter.metadata.ColumnSet;

import java.util.ArrayList;

/**
 * A child table of a range (the contents of a collection column), related to it through the
 * columns of a column set; the adapter reads its rows together with those of the range.
 */
public class TableRelation
{
    public final TableRef table;

    public final ColumnSet metadata;

    /** The range of the parent table. */
    public final TableRef parent;

    public TableRelation(TableRef table, ColumnSet metadata, TableRef parent)
    {
        this.table    = table;
        this.metadata = metadata;
        this.parent   = parent;
    }

    /**
     * Removes and returns the first relation of the list whose parent is the given range, or
     * null. The flag tells the kind of list (true for child tables); each list holds one kind.
     */
    public static TableRelation next(ArrayList<TableRelation> relations, TableRef parent, boolean nested)
    {
        for (int i = 0; i < relations.size(); i++)
        {
            TableRelation relation = relations.get(i);

            // Parents are compared by identity, not with equals.
            if (relation.parent == parent)
            {
                // The method returns right after the remove, so the shifted indexes do no harm.
                // Repeated calls give a parent's relations in list order.
                return relations.remove(i);
            }
        }

        return null;
    }
}
