/*
 * Holds a table's fields in position order with lookups by name and by native column, plus the key
 * fields arranged by primary key ordinal, and derives capability bit flags from the DbObject it
 * was built for. setFields must run before any field or key accessor, since the arrays and maps
 * are null until then. The column-named methods are aliases over the field methods, and the
 * context and native metadata come through the owning schema.
 */
package com.ellefen.cassandracloud.adapter.metadata;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Object, table or collection metadata.
 * 
 */
public class TableMetadata extends BaseObjectMetadata {
	static String revision = "$Revision$";

	final DbObject key;
	final SchemaMetadata schema;

	private FieldMetadata[] fields;
	private HashMap<String, FieldMetadata> fieldsByName;
	private HashMap<NativeField, FieldMetadata> fieldsByKey;
	private FieldMetadata[] keyFields;

	public TableMetadata(String name, SchemaMetadata schema, DbObject ref) {
		this.name = name;
		this.schema = schema;
		this.key = ref;
	}

	/**
	 * Replaces all three field lookups; a later field with a duplicate name or column overwrites
	 * the earlier map entry. Key ordinals must run from 0 to count-1 because each key field goes
	 * to keyFields[ordinal]; an ordinal at or past the count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setFields(ArrayList<FieldMetadata> list) {
		int l = list.size();

		fieldsByName = new HashMap<String, FieldMetadata>(l + 10);
		fieldsByKey = new HashMap<NativeField, FieldMetadata>(l + 10);
		int klen = 0;
		fields = new FieldMetadata[l];
		list.toArray(fields);

		for (int a = 0; a < l; a++) {
			FieldMetadata field = fields[a];
			if (field.getPrimaryKeyOrdinal() != -1)
				klen++;

			fieldsByName.put(field.getName(), field);
			fieldsByKey.put(field.getColumn(), field);
		}

		keyFields = new FieldMetadata[klen];

		for (int a = 0; a < l; a++) {
			FieldMetadata field = fields[a];
			int ord = field.getPrimaryKeyOrdinal();

			if (ord != -1) {
				keyFields[ord] = field;

				// With a single key field its one slot is now filled, so the scan ends early.
				if (keyFields.length == 1)
					return;
			}
		}
	}

	public MetadataContext getContext() {
		return schema.context;
	}

	public SchemaMetadata getSchema() {
		return schema;
	}

	public int getFieldCount() {
		return fields.length;
	}

	public FieldMetadata getField(int pos) {
		return fields[pos];
	}

	public FieldMetadata getFieldByName(String name) {
		return fieldsByName.get(name);
	}

	public FieldMetadata getFieldByKey(NativeField key) {
		return fieldsByKey.get(key);
	}

	@Override
	public int getOrdinal(String name) throws DriverException {
		FieldMetadata field = getFieldByName(name);
		if (field == null) {
			// An unknown name raises a DriverException rather than returning -1.
			throw ErrorCheck.createException(421, name);
		}
		return field.getIndex();
	}

	public FieldMetadata[] getKeyFields() {
		return keyFields;
	}

	/**
	 * Returns the capability flags of the field at the given position.
	 */
	public int getFieldFlags(int pos) {
		NativeField m = fields[pos].getColumn();

		int flags = 0;
		if (key.canQuery())
			flags |= 1;

		// Update (8) and insert (4) are granted only for updateable columns; for a queryable,
		// updateable, insertable object this gives 13 for an updateable column and 1 for a
		// read-only one.
		if (m.isUpdateable()) {
			if (key.canUpdate())
				flags |= 8;

			if (key.canInsert())
				flags |= 4;
		}

		return flags;
	}

	/**
	 * Returns the capability flags of the object.
	 */
	public int getObjectFlags() {
		int flags = 0;
		if (key.canQuery())
			flags |= 1;

		// Bit 2 appears only in object flags, so a fully capable object with a primary key yields
		// 1|2|4|8 = 15.
		if (key.hasPrimaryKey()) // has known keys
			flags |= 2;

		if (key.canUpdate())
			flags |= 8;

		if (key.canInsert())
			flags |= 4;

		return flags;
	}

	public DbObject getKeyRef() {
		return key;
	}

	/**
	 * Names under which the engine reads a table: columns are the fields, the primary key
	 * columns the key fields, the options those of the native object.
	 */
	public int getColumnCount() {
		return getFieldCount();
	}

	public FieldMetadata getColumn(int pos) {
		return getField(pos);
	}

	public int getColumnIndex(String name) throws DriverException {
		return getOrdinal(name);
	}

	public FieldMetadata[] getPrimaryKeyColumns() {
		return getKeyFields();
	}

	public DbObject getOptions() {
		return key;
	}

	/**
	 * Fields are compared pairwise by position, so the same fields in another order do not match.
	 */
	public boolean isSameAs(TableMetadata other) {
		if (!super.name.equals(other.name) || !key.name.equals(other.key.name))
			return false;

		if (fields.length != other.fields.length)
			return false;

		for (int a = 0; a < fields.length; a++) {
			if (!fields[a].isSameAs(other.fields[a]))
				return false;
		}

		return true;
	}

	@Override
	public String getKeyName() {
		return key.getName();
	}

	@Override
	public NativeMetadata getMetadata() {
		return schema.context.getNativeMetadata();
	}
}
