/*
 * Names a group of bind-marker placeholders and stores them as its columns.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.metadata.ColumnGroup;

public class CassandraColumnList extends ColumnGroup
{
	private static String revision = "$Revision$";
	
	CassandraColumnList(String name, CassandraPlaceholder[] bindMarkers)
	{
		this.name = name;
		setColumns(bindMarkers);
	}
}
