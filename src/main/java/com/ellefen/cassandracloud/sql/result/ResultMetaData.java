/*
 * Describes columns or parameters as parallel arrays indexed by column. of builds it from engine
 * column values and read builds it from the wire, while write sends the fields in the order read
 * expects. Each column also gets a ColumnDescriptor holding its JDBC type, nullability and table
 * name. A null instance travels as a count of -1 and reads back as null.
 */
package com.ellefen.cassandracloud.sql.result;

import java.sql.Types;
import java.util.logging.Logger;

import com.ellefen.cassandracloud.sql.ColumnValue;
import com.ellefen.cassandracloud.sql.lib.LogBuilder;
import com.ellefen.cassandracloud.sql.rowio.RowReader;
import com.ellefen.cassandracloud.sql.rowio.RowWriter;
import com.ellefen.cassandracloud.sql.types.BinaryDataType;
import com.ellefen.cassandracloud.sql.types.BooleanDataType;
import com.ellefen.cassandracloud.sql.types.CharDataType;
import com.ellefen.cassandracloud.sql.types.ColumnDescriptor;
import com.ellefen.cassandracloud.sql.types.DataType;
import com.ellefen.cassandracloud.sql.types.DateTimeDataType;
import com.ellefen.cassandracloud.sql.types.NumericDataType;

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
        // Both names refer to one array, so filling columns fills columnProperties too.
        columnProperties = columns;
    }

    /**
     * The first visible columns.
     */
    public static ResultMetaData of(ColumnValue[] columns, int visible)
    {
        // Only the first visible entries are copied; visible must not exceed columns.length or the
        // loop fails.
        ResultMetaData meta = new ResultMetaData(visible);

        for (int i = 0; i < visible; i++)
        {
            // A column without a type gets DataType.DEFAULT, so the descriptor below always has a
            // JDBC type to ask for.
            meta.types[i]        = columns[i].getType() == null ? DataType.DEFAULT : columns[i].getType();
            meta.columnNames[i]  = columns[i].getName();
            // The label is set to the name.
            meta.columnLabels[i] = columns[i].getName();
            meta.columnFlags[i]  = (byte) (columns[i].isNullable() ? 1 : 0);
            meta.columns[i]      = new ColumnDescriptor(meta.types[i].getJdbcType());
            meta.columns[i].nullable  = columns[i].isNullable();
            // The table name comes from the parent of the column id when both exist, else stays
            // null.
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

    public void describe(LogBuilder log, Logger logger)
    {
        for (int i = 0; i < types.length; i++)
        {
            // Each column is logged as its label paired with the text of its type.
            log.field(columnLabels[i], types[i].toString());
        }
    }

    /**
     * The wire form: the column count (-1 for none), then per column its name, label, type code,
     * precision, scale, adapter type, flags and table name.
     */
    static void write(RowWriter writer, ResultMetaData meta)
    {
        // A null meta writes -1, and the null test in the loop then skips the columns entirely.
        writer.writeInt(meta == null ? -1 : meta.types.length);

        for (int i = 0; meta != null && i < meta.types.length; i++)
        {
            writer.writeString(meta.columnNames[i]);
            writer.writeString(meta.columnLabels[i]);
            writer.writeInt(meta.types[i].typeCode);
            writer.writeInt(meta.types[i].precision);
            writer.writeInt(meta.types[i].scale);
            writer.writeInt(meta.types[i].nativeType);
            writer.writeByte(meta.columnFlags[i]);
            writer.writeString(meta.columns[i].tableName);
        }
    }

    static ResultMetaData read(RowReader reader)
    {
        int count = reader.readInt();

        // -1 is the marker write uses for null metadata.
        if (count == -1)
        {
            return null;
        }

        ResultMetaData meta = new ResultMetaData(count);

        for (int i = 0; i < count; i++)
        {
            meta.columnNames[i]  = reader.readString();
            meta.columnLabels[i] = reader.readString();
            // The arguments are read left to right as type code, precision, scale and adapter
            // type, the order write sends them in.
            meta.types[i]        = type(reader.readInt(), reader.readInt(), reader.readInt(), reader.readInt());
            meta.columnFlags[i]  = (byte) reader.readByte();
            meta.columns[i]      = new ColumnDescriptor(meta.types[i].getJdbcType());
            // Only flag 1 marks a column nullable; any other byte reads as not nullable.
            meta.columns[i].nullable  = meta.columnFlags[i] == 1;
            meta.columns[i].tableName = reader.readString();
        }

        return meta;
    }

    private static DataType type(int code, int precision, int scale, int nativeType)
    {
        // Chooses the DataType class from the code; any code not listed becomes a CharDataType.
        switch (code)
        {
            case Types.TINYINT :
            case Types.SMALLINT :
            case Types.INTEGER :
            case 25 :
            case Types.REAL :
            case Types.FLOAT :
            case Types.DOUBLE :
            case Types.NUMERIC :
            case Types.DECIMAL :
                return new NumericDataType(code, precision, scale, nativeType);

            case Types.BOOLEAN :
                return new BooleanDataType(nativeType);

            case 60 :
            case 61 :
            case Types.LONGVARBINARY :
                return new BinaryDataType(code, precision, nativeType);

            case Types.DATE :
            case Types.TIME :
            case Types.TIMESTAMP :
                return new DateTimeDataType(code, precision, scale, nativeType);

            default :
                return new CharDataType(null, code, precision, nativeType);
        }
    }
}
