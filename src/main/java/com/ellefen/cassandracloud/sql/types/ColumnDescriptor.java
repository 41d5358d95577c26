package com.ellefen.cassandracloud.sql.types;

/**
 * The description of a result column that the JDBC layer reads: its JDBC type code.
 */
public class ColumnDescriptor
{
    public final int sqlType;

    public ColumnDescriptor(int sqlType)
    {
        this.sqlType = sqlType;
    }
}
