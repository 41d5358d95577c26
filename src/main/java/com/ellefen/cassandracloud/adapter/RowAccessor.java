package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.adapter.metadata.DbObject;
import com.ellefen.cassandracloud.adapter.metadata.NativeField;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * Accesses data returned by a cursor.
 */
public interface RowAccessor
{
	/**
	 * Keyword placeholder expanded by source control.
	 */
	static String revision =
		"$Revision$";

	/**
	 * Count the number of selected columns.
	 */
	public abstract int getColumnCount();

	/**
	 * Count the number of key columns retrieved.
	 */
	public abstract int getKeyCount();

	/**
	 * Count the number of child buffers.
	 */
	public int getChildCount();

	/**
	 * Get the row buffer at the given index.
	 */
	public RowBuffer getChildBuffer(int index) throws DriverException;

	/**
	 * Get the row data at the given index.
	 */
	public RowData getRowData(int index) throws DriverException;

	/**
	 * Retrieve metadata about the field at the given index.
	 */
	public abstract NativeField getFieldMetadata(int index);

	/**
	 * Return metadata about the row itself.
	 */
	public abstract DbObject getDbObject();

	/**
	 * Retrieve the indexed column as a Java object.
	 */
	public abstract Object getValue(int index) throws DriverException;

	/**
	 * Retrieve the named column as a Java object.
	 */
	public abstract Object getObject(String name, DataType objectType)
		throws DriverException;
}
