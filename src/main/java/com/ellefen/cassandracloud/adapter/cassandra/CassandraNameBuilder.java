/*
 * Gives the generic name builder the names of keyspaces, tables and columns, each taken unchanged
 * from the metadata object's own getName.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.metadata.DbObject;
import com.ellefen.cassandracloud.adapter.metadata.NativeField;
import com.ellefen.cassandracloud.adapter.metadata.MetadataPackage;
import com.ellefen.cassandracloud.adapter.metadata.NameBuilder;

public class CassandraNameBuilder extends NameBuilder
{
    @Override
    protected String nameOf(MetadataPackage packageMetadata)
    {
        return packageMetadata.getName();
    }

	@Override
	protected String nameOf(DbObject tableMetadata)
	{
		return tableMetadata.getName();
	}

	@Override
	protected String nameOf(NativeField columnMetadata)
	{
		return columnMetadata.getName();
	}
}
