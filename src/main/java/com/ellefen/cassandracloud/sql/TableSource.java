package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.adapter.metadata.ColumnSet;

import java.util.ArrayList;

/**
 * A range joined to another range through the columns of a column set; the adapter reads its
 * rows inside the rows of the range it is joined to.
 */
public class TableSource
{
    /**
     * The range this source stands for; the adapter reads its rows inside the rows of parent.
     */
    public final TableRef spec;

    public final ColumnSet columnSet;

    /** The range this one is joined to. */
    public final TableRef parent;

    public TableSource(TableRef spec, ColumnSet columnSet, TableRef parent)
    {
        this.spec      = spec;
        this.columnSet = columnSet;
        this.parent    = parent;
    }

    /**
     * Removes and returns the first source of the list joined to the given range, or null. The
     * flag tells the kind of list (true for child tables); each list holds one kind.
     */
    public static TableSource next(ArrayList<TableSource> sources, TableRef parent, boolean nested)
    {
        for (int i = 0; i < sources.size(); i++)
        {
            TableSource source = sources.get(i);

            // Matches by identity: the parent must be the very same TableRef object, not an equal
            // one.
            if (source.parent == parent)
            {
                // Removing the source means each one is returned once; the remaining ones keep
                // their order.
                return sources.remove(i);
            }
        }

        return null;
    }
}
