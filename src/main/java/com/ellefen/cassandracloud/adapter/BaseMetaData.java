package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.adapter.metadata.NativeMetadata;

/**
 * Statement-level view of the metadata of a schema.
 */
public abstract class BaseMetaData {

    /**
     * Package-private, static and not final, so code in the same package can reassign it.
     */
    static String revision = "$Revision$";

    /**
     * CassandraBaseMetaData always returns null here, so callers must accept a null name.
     */
    public abstract String getName();

    public abstract NativeMetadata getNativeMetadata();
}
