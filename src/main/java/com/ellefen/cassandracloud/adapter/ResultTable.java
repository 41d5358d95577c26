/*
 * A result table read row by row: next moves to the following row and getObject reads one of its
 * columns by index, the remaining methods describe those columns, and finish ends the table.
 */
package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.sql.DriverException;

/**
 * A table of result rows with the metadata of its columns.
 */
public interface ResultTable {

    static String revision = "$Revision$";

    void finish() throws DriverException;

    Object getObject(int column) throws DriverException;

    int getColumnCount();

    String getColumnName(int column);

    int getPrecision(int column);

    int getScale(int column);

    int getDisplaySize(int column);

    int getColumnType(int column);

    int getColumnLength(int column);

    boolean next() throws DriverException;

    int getRowCount();
}
