package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.types.DataType;

/** A column of a table or a query, or a parameter. */
public class ColumnValue {

    public static final ColumnValue[] EMPTY_ARRAY = new ColumnValue[0];

    private final DataType dataType;

    public ColumnValue(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getType() {
        return dataType;
    }
}
