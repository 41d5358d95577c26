/*
 * Stands for a named bind marker at a fixed position; it exposes no columns, reporting a count of
 * zero and null for every name.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.metadata.AbstractColumnList;

public class CassandraPlaceholder extends AbstractColumnList
{
	private static String revision = "$Revision$";
	
	CassandraPlaceholder(String name, final int position)
	{
		this.name = name;
		this.position = position;
	}

	@Override
	public int getCount()
	{
		return 0;
	}

	@Override
	public String getNameAt(int i)
	{
		return null;
	}
}
