package com.ellefen.cassandracloud.adapter.schematool;

import java.util.ArrayList;

/**
 * Reads the tables of a schema and the columns of a table from their source.
 */
public interface TableLoader {

    static String revision = "$Revision$";

    ArrayList<Table> loadTables(Schema schema);

    ArrayList<Column> loadColumns(Table table);
}
