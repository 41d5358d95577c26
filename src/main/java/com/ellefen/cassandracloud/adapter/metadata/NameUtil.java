package com.ellefen.cassandracloud.adapter.metadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Maps native package, object and field names to the names of the SQL view. Names are kept as
 * they are when identifiers are quoted; otherwise each character that cannot stand in a plain
 * SQL identifier becomes '_'. Mapped names are made unique within their parent.
 */
public class NameUtil {

	static String revision = "$Revision$";

	private final boolean quoteIdentifiers;

	/** Mapped names keyed by native path ("ks" or "ks.table"). */
	private final HashMap<String, String> mapped = new HashMap<String, String>();
	/** Mapped names in use, keyed by the native path of their parent. */
	private final HashMap<String, HashSet<String>> used = new HashMap<String, HashSet<String>>();

	public NameUtil(boolean quoteIdentifiers, String catalogName) {
		// The catalog name plays no part in the mapping of keyspace, table and column names.
		this.quoteIdentifiers = quoteIdentifiers;
	}

	/**
	 * Returns a name that is not in the given set, made by appending a number to the name.
	 */
	public static String makeUnique(String name, Set<String> names) {
		// Starts at suffix 1 and never returns the name itself, even when it is free. Example:
		// "id" with {"id", "id_1"} in the set gives "id_2".
		for (int i = 1;; i++) {
			String candidate = name + '_' + i;
			if (!names.contains(candidate)) {
				return candidate;
			}
		}
	}

	/**
	 * Registers a keyspace (table and column null), a table (column null) or a column.
	 */
	public void registerColumn(String keyspace, String table, String column) {
		mapName(keyspace, table, column);
	}

	/**
	 * Registers a table under an alias, or a column of a table registered that way.
	 */
	public void registerColumn(String keyspace, String table, String alias, String column) {
		String key = keyspace + '.' + table;
		// The first alias registered for a table is kept; later aliases for the same table are
		// ignored.
		if (!mapped.containsKey(key)) {
			mapped.put(key, unique(keyspace, alias));
		}
		if (column != null) {
			mapName(keyspace, table, column);
		}
	}

	/**
	 * Registers the name given by the most specific non-null argument and returns its mapped
	 * name.
	 */
	public String mapName(String keyspace, String table, String column) {
		if (table == null) {
			// All keyspaces share the parent "", so keyspace names are unique across all
			// keyspaces.
			return map(keyspace, "", keyspace);
		}
		String tableName = map(keyspace + '.' + table, keyspace, table);
		if (column == null) {
			return tableName;
		}
		// Column names are unique within their table, with "ks.table" as the parent key.
		return map(keyspace + '.' + table + '.' + column, keyspace + '.' + table, column);
	}

	public String mapName(String keyspace) {
		return mapName(keyspace, null, null);
	}

	public String mapName(String keyspace, String table) {
		return mapName(keyspace, table, null);
	}

	private String map(String key, String parent, String name) {
		// A path is mapped once and keeps its name, so registration order decides which clashing
		// name gets the suffix. Example: "my-ks" then "my_ks" map to "my_ks" and "my_ks_1".
		String result = mapped.get(key);
		if (result == null) {
			result = unique(parent, name);
			mapped.put(key, result);
		}
		return result;
	}

	private String unique(String parent, String name) {
		// Keeps letters, decimal digits and '_', so "order id" becomes "order_id". Quoted names
		// stay as given but are still made unique.
		String result = quoteIdentifiers ? name : name.replaceAll("[^\\p{L}\\p{Nd}_]", "_");
		HashSet<String> names = used.get(parent);
		if (names == null) {
			used.put(parent, names = new HashSet<String>());
		}
		if (names.contains(result)) {
			result = makeUnique(result, names);
		}
		names.add(result);
		return result;
	}
}
