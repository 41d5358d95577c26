package com.ellefen.cassandracloud.adapter.metadata;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SQL view of a database: its schemas, by name and in order, and all their tables.
 */
public class TableCatalog {

	static String revision = "$Revision$";

	final HashMap<String, SchemaMetadata> tablesByName = new HashMap<String, SchemaMetadata>();
	SchemaMetadata[] tableArray;
	private final ArrayList<TableMetadata> tables = new ArrayList<TableMetadata>();

	TableCatalog(ArrayList<SchemaMetadata> schemas) {
		tableArray = new SchemaMetadata[schemas.size()];
		schemas.toArray(tableArray);
		for (SchemaMetadata schema : tableArray) {
			tablesByName.put(schema.getName(), schema);
			for (int i = 0; i < schema.getObjectCount(); i++) {
				tables.add(schema.getObject(i));
			}
		}
	}

	/**
	 * Number of tables in all schemas.
	 */
	public int getCount() {
		return tables.size();
	}

	public TableMetadata get(int index) {
		return tables.get(index);
	}
}
