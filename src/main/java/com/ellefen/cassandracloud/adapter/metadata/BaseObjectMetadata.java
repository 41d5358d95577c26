package com.ellefen.cassandracloud.adapter.metadata;

import com.ellefen.cassandracloud.sql.DriverException;

/**
 * Abstract metadata object which is common to tables, collections and other
 * data objects.
 * 
 */
public abstract class BaseObjectMetadata extends MetadataElement {
	static String revision = "$Revision$";

	public abstract int getOrdinal(String name) throws DriverException;

	public abstract String getKeyName();
	
	public abstract NativeMetadata getMetadata();
}
