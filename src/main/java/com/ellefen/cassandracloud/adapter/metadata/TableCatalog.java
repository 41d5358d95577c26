package com.ellefen.cassandracloud.adapter.metadata;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SQL view of a database: its schemas, by name and in order, and all their tables.
 */
public class TableCatalog {

	static String revision = "$Revision$";

	final HashMap<String, SchemaMetadata> schemasByName = new HashMap<String, SchemaMetadata>();
	SchemaMetadata[] schemaArray;
	private final ArrayList<TableMetadata> tables = new ArrayList<TableMetadata>();

	/**
	 * Schemas keep their list order, and tables are listed schema by schema. A later schema with a
	 * duplicate name replaces the earlier one in schemasByName, but the tables of both stay
	 * listed.
	 */
	TableCatalog(ArrayList<SchemaMetadata> schemas) {
		schemaArray = new SchemaMetadata[schemas.size()];
		schemas.toArray(schemaArray);
		for (SchemaMetadata schema : schemaArray) {
			schemasByName.put(schema.getName(), schema);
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
		// The index runs from 0 to getCount()-1 across all schemas.
		return tables.get(index);
	}
}
