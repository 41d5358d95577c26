package com.ellefen.cassandracloud.sql.result;

import com.ellefen.cassandracloud.sql.ColumnValue;
import com.ellefen.cassandracloud.sql.types.ColumnDescriptor;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * The columns of a result or the parameters of a statement: their types, names and labels.
 */
public class ResultMetaData
{
    public final DataType[] types;

    public final String[] columnNames;

    public final String[] columnLabels;

    /** 1 for a nullable column. */
    public final byte[] columnFlags;

    public final ColumnDescriptor[] columns;

    /** The same descriptors, read by the JDBC layer for the column properties. */
    public final ColumnDescriptor[] columnProperties;

    ResultMetaData(int count)
    {
        types        = new DataType[count];
        columnNames  = new String[count];
        columnLabels = new String[count];
        columnFlags  = new byte[count];
        columns      = new ColumnDescriptor[count];
        columnProperties = columns;
    }

    /**
     * The first visible columns.
     */
    public static ResultMetaData of(ColumnValue[] columns, int visible)
    {
        ResultMetaData meta = new ResultMetaData(visible);

        for (int i = 0; i < visible; i++)
        {
            meta.types[i]        = columns[i].getType() == null ? DataType.DEFAULT : columns[i].getType();
            meta.columnNames[i]  = columns[i].getName();
            meta.columnLabels[i] = columns[i].getName();
            meta.columnFlags[i]  = (byte) (columns[i].isNullable() ? 1 : 0);
            meta.columns[i]      = new ColumnDescriptor(meta.types[i].getJdbcType());
            meta.columns[i].nullable  = columns[i].isNullable();
            meta.columns[i].tableName = columns[i].getId() != null && columns[i].getId().parent != null
                ? columns[i].getId().parent.name : null;
        }

        return meta;
    }

    public int getColumnCount()
    {
        return types.length;
    }

    public DataType[] getTypes()
    {
        return types;
    }
}
