/*
 * Adapts a SchemaMetadata to the BaseMetaData contract. The native metadata is not stored here; it
 * is fetched through the wrapped schema metadata's context on every call, so it follows whatever
 * that context holds.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.BaseMetaData;
import com.ellefen.cassandracloud.adapter.metadata.NativeMetadata;
import com.ellefen.cassandracloud.adapter.metadata.SchemaMetadata;

public class CassandraBaseMetaData  extends BaseMetaData {
    static private String revision = "$Revision$";
    
    private SchemaMetadata metaData;

    public CassandraBaseMetaData(SchemaMetadata metaData) {
        this.metaData = metaData;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public NativeMetadata getNativeMetadata() {
        return metaData.getContext().getNativeMetadata();
    }
}
