package com.ellefen.cassandracloud.adapter.cassandra;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tree node describing one table or nested collection level; columns are kept both in order and by
 * name.
 */
public class SchemaNode {

	public String name;
	public String typeName;
	public SchemaNode parent;

	public String path;

	public String key;
	public int columnCount;
	public ArrayList<Column> columns;
	private HashMap<String, Column> columnIndex;

	/**
	 * Number of repeated columns; while non-zero, child nodes created
	 * for this node register themselves in {@link #children}.
	 */
	public int repeatedCount;
	/** Child nodes created while this node had repeated columns */
	public ArrayList<SchemaNode> children;

	public int position;

	static final int KIND_NONE = 0, KIND_MAP = 1, KIND_SET = 2, KIND_LIST = 3;
	static final int KIND_MAX = KIND_LIST;
	static final String KIND_NAMES[] = { "", "map", "set", "list" };

	TypeRegistry context;

	SchemaNode(String name, String typeName, String path, TypeRegistry context) {
		this.name = name;
		this.typeName = typeName;
		this.path = path;
		columns = new ArrayList<Column>();
		columnIndex = new HashMap<String, Column>();
		this.context = context;
	}

	/**
	 * Creates a child node that shares the parent's name; the parent must already have counted its
	 * repeated columns for the child to be registered.
	 */
	SchemaNode(
		SchemaNode parent,
		String typeName,
		String key,
		int position,
		TypeRegistry context
	) {
		this.name = parent.name;

		this.parent = parent;
		this.key = key;
		this.typeName = typeName;

		columns = new ArrayList<Column>();
		columnIndex = new HashMap<String, Column>();

		// A parent with repeated columns collects its child nodes
		if (0 < parent.repeatedCount) {
			if (null == parent.children) {
				parent.children = new ArrayList<SchemaNode>();
			}
			parent.children.add(this);
		}

		this.position = position;
		this.context = context;
	}

	public boolean containsColumn(String name) {
		return columnIndex.containsKey(name);
	}

	/**
	 * Return the name of a specific column.  The index is zero-based.
	 */
	public String getColumnName(int idx) {
		// Bounds use columnCount, not columns.size(), so aliases added by addCopiedColumn are never
		// reachable by index.
		if (idx < 0 || idx >= columnCount) {
			return null;
		}
		return columns.get(idx).name;
	}

	/**
	 * Return the type name of a specific column.
	 * The index is zero-based.
	 */
	public String getColumnTypeName(int idx) {
		if (idx < 0 || idx >= columnCount) {
			return null;
		}
		return columns.get(idx).type.getTypeName();
	}

	/**
	 * Adds a column; does nothing if the type name is unknown.
	 */
	public void addColumn(String name, String format, boolean signed, boolean repeated, boolean required, String label) {
		// An unknown format leaves the node untouched: no counters change and no column is added.
		ColumnType type = context.getType(format);
		if (null == type) {
			return;
		}

		if (repeated) {
			repeatedCount++;
		}

		// The count is bumped before the Column is built because the Column constructor reads
		// columnCount as its index, so the first column gets index 1.
		columnCount++;

		Column col = new Column(
			name,
			type,
			signed,
			repeated,
			required,
			 /* alias */ false,
			label,
			this,
			 /* derived */ false
		);
		columns.add(col);
		// A duplicate name replaces the index entry while the list keeps both columns.
		columnIndex.put(name, col);
	}

	/**
	 * Adds a column whose required flag is always false.
	 */
	public void addNonNullColumn(String name, String format, boolean signed, boolean repeated, boolean required, String label) {
		ColumnType sqlType = context.getType(format);
		if (null == sqlType) {
			return;
		}

		if (repeated) {
			repeatedCount++;
		}

		columnCount++;

		Column col = new Column(
			name,
			sqlType,
			signed,
			repeated,
			 /* required */ false,
			 /* alias */ false,
			label,
			this,
			 /* derived */ false
		);
		columns.add(col);
		columnIndex.put(name, col);
	}

	/**
	 * Adds a column with an explicit size and scale.
	 */
	public void addSizedColumn(String name, String format, boolean signed, boolean repeated, boolean required, String label, int precision, int scale) {
		ColumnType sqlType = context.getType(format);
		if (null == sqlType) {
			return;
		}

		if (repeated) {
			repeatedCount++;
		}

		columnCount++;

		Column col = new Column(
			name,
			sqlType,
			signed,
			repeated,
			required,
			 /* alias */ false,
			label,
			this,
			 /* derived */ false
		);
		col.size = precision;
		col.scale = scale;
		columns.add(col);
		columnIndex.put(name, col);
	}

	/**
	 * Adds a column that also carries a qualifier string.
	 */
	public void addNamedColumn(String name, String format, boolean signed, boolean repeated, boolean required, String qualifier, String label) {
		ColumnType type = context.getType(format);
		if (null == type) {
			return;
		}

		if (repeated) {
			repeatedCount++;
		}

		columnCount++;

		Column col = new Column(
			name,
			type,
			signed,
			repeated,
			required,
			 /* alias */ false,
			label,
			this,
			 /* derived */ false
		);
		col.qualifier = qualifier;
		columns.add(col);
		columnIndex.put(name, col);
	}

	/**
	 * Adds an alias of an existing column under a new name.
	 * The column count is not changed.
	 */
	public void addCopiedColumn(String name, Column source) {
		// The alias is built while columnCount is unchanged, so it shares the index of the last
		// counted column; it is always marked repeated but does not raise repeatedCount.
		Column col = new Column(
			name,
			source.type,
			 /* signed */ false,
			 /* repeated */ true,
			 /* required */ source.required,
			 /* alias */ true,
			source.label,
			this,
			 /* derived */ false
		);
		columns.add(col);
		columnIndex.put(name, col);
	}

	public void addColumnWithSource(String name, String format, boolean signed, boolean repeated, boolean required, String label, boolean derived) {
		ColumnType type = context.getType(format);
		if (null == type) {
			return;
		}

		if (repeated) {
			repeatedCount++;
		}

		columnCount++;

		Column col = new Column(
			name,
			type,
			signed,
			repeated,
			required,
			 /* alias */ false,
			label,
			this,
			derived
		);
		// Keeps the raw format string that was looked up, next to the resolved type.
		col.sourceTypeName = format;
		columns.add(col);
		columnIndex.put(name, col);
	}

	/**
	 * Inner class, so index is taken from the enclosing node's columnCount at construction.
	 */
	class Column {
	    String name;
		int index;
		String label;
		ColumnType type;
		boolean signed;
		boolean repeated;
		boolean alias;
		boolean required;
		SchemaNode owner;

		int size;
		int scale;
		String qualifier;
		int ordinal;
		boolean derived;
		String sourceTypeName;

		Column(
			String name,
			ColumnType type,
			boolean signed,
			boolean repeated,
			boolean required,
			boolean alias,
			String label,
			SchemaNode owner,
			boolean derived
		) {
			this.name = name;
			// One-based position, because the add methods increment columnCount first.
			index = columnCount;
			this.label = label;
			this.signed = signed;
			this.repeated = repeated;
			this.required = required;
			this.alias = alias;
			this.type = type;
			this.owner = owner;
			this.derived = derived;
		}
	}
}
