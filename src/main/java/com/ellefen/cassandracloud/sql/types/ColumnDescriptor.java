package com.ellefen.cassandracloud.sql.types;

/**
 * The description of a result column that the JDBC layer reads: its JDBC type code and the
 * properties of ResultMetaData.columnProperties.
 */
public class ColumnDescriptor
{
    public final int sqlType;

    /** Whether the column may hold null. */
    public boolean nullable = true;

    /** The table the column is read from; null for a computed column. */
    public String tableName;

    public ColumnDescriptor(int sqlType)
    {
        this.sqlType = sqlType;
    }

    // The column properties the JDBC result set metadata reads; results have no catalog or
    // database name and are read-only.

    public String getCatalogName()
    {
        return null;
    }

    public String getDatabaseName()
    {
        return null;
    }

    public String getTableName()
    {
        return tableName;
    }

    public boolean isWritable()
    {
        return false;
    }

    public boolean isNullable()
    {
        // isNullable and getNullability read the same field, so they always agree.
        return nullable;
    }

    /** java.sql.ResultSetMetaData.columnNullable (1) or columnNoNulls (0). */
    public int getNullability()
    {
        return nullable ? 1 : 0;
    }

    public boolean isCaseSensitive()
    {
        // Only the character types report case sensitivity, judged by the JDBC code in sqlType.
        return sqlType == java.sql.Types.CHAR || sqlType == java.sql.Types.VARCHAR
            || sqlType == java.sql.Types.LONGVARCHAR;
    }
}
