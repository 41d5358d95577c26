package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.lib.ArrayUtil;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * Utility methods for the table objects.
 *
 */
public class TableUtil
{
    /**
     * Creates a simple table with one column.
     *
     */
    static TableReference createSingleColumnTable(Database database, Names.ObjectName tableSpec, int type, Names.ObjectName colSpec,
        DataType colType)
    {
        DerivedTable table  =
            new DerivedTable(database, tableSpec, type);

        table.addColumn(new ColumnValue(colSpec, colType, false, true, null));

        table.addConstraint(table.getName(), new int[] { 0 }, true);

        return table;
    }
    
    /**
     * Sets up the primary key and the search index of a row set.
     *
     */
    static void initRowSet(TableReference ref, boolean index, boolean ordered)
    {
        int[] cols = null;
        
        if (index || ordered)
        {
            cols    = new int[ref.getRowWidth()];
            
            ArrayUtil.fillSequence(cols);
        }
        
        // Without ordered, the primary key gets null columns. With ordered, the all-column key
        // becomes the active index.
        ref.createPrimaryKey(null, ordered ? cols : null, false);
        
        if (ordered)
        {
            ref.activeIndex = ref.getPrimaryIndex();
        }
        else if (index)
        {
            // With index alone, a separate index over every column is used; a width of 2 gives {0,
            // 1}.
            ref.activeIndex = ref.createIndex(null, cols);
        }
    }

    /**
     * Adds columns for corresponding types.
     *
     */
    public static void addColumns(TableReference table, DataType[] types)
    {
        for (int i = 0; i < types.length; i++)
        {
            // Column names are generated from their position.
            table.appendColumn(new ColumnValue(
                    Names.forIndex(i), types[i], true, false, null));
        }
    }

    /**
     * Adds columns for corresponding mapped column ids.
     * 
     */
    public static void addMappedColumns(TableReference table,
        Names.ObjectName[] ids, DataType[] types)
    {
        for (int i = 0; i < ids.length; i++)
        {
            // Each id is qualified with the table name; types must be at least as long as ids.
            Names.ObjectName map = table.database.nameManager
                    .qualify(table.getName(), ids[i]);

            table.addColumn(new ColumnValue(
                map, types[i], true, false, null));
        }

        // Column setup is finished only once all columns have been added.
        table.finishColumns();
    }
}
