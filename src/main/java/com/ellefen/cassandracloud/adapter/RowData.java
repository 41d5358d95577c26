package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;

/**
 * Accesses data retrieved from a cursor.
 */
public interface RowData extends RowAccessor
{
	/**
	 * Keyword placeholder expanded by source control.
	 */
	static String revision =
		"$Revision$";

	/**
	 * Get the current row's metadata.
	 */
	public TableMetadata getTableInfo();
}
