/*
 * Acts as a per-adapter factory: subclasses parse URLs and connection strings into options and
 * create the entries, native schema, statement metadata, sessions and name builders the adapter
 * needs. The concrete hooks supply defaults a subclass may override: no named parameters, no
 * loaded schema, generic schematool tables and columns, a fixed set of database properties, no
 * description, and option matching by URL.
 */
package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.adapter.metadata.MetaDatabase;
import com.ellefen.cassandracloud.adapter.metadata.NameBuilder;
import com.ellefen.cassandracloud.adapter.metadata.NativeMetadata;
import com.ellefen.cassandracloud.adapter.metadata.SchemaMetadata;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;

public abstract class AdapterProvider {

    static String revision = "$Revision$";

    /**
     * Returns false unless a subclass overrides it to announce named-parameter support.
     */
    public boolean supportsNamedParameters() {
        return false;
    }

    public abstract BaseOptions parseUrl(
            String url)
            throws DriverException;

    public abstract Listener createEntry(
            AdapterContext adapterContext,
            BaseOptions options,
            MetaDatabase database)
            throws DriverException;

    public abstract AdapterOptions createOptions(String connectionString)
            throws DriverException;

    /**
     * Optional hooks that return null mean the provider offers no such feature; callers must allow
     * for null. The schema map's tables and columns are plain schematool objects by default.
     */
    public com.ellefen.cassandracloud.adapter.schematool.Schema loadSchema(String url, boolean wantDescription) {
        return null;
    }

    public abstract NativeMetadata createSchema(
            MetaDatabase database,
            AdapterOptions options)
            throws DriverException;

    // Creates a driver specific table; none by default
    public com.ellefen.cassandracloud.adapter.schematool.Table createTable(
        String nativeName,
        com.ellefen.cassandracloud.adapter.schematool.Schema schema,
        com.ellefen.cassandracloud.adapter.schematool.TableLoader loader,
        boolean nativeSource) {
        // Passes all four arguments straight to the generic schematool Table; override to return a
        // driver-specific subclass.
        return new com.ellefen.cassandracloud.adapter.schematool.Table(nativeName, schema, loader, nativeSource);
    }

    public abstract BaseMetaData createStatement(SchemaMetadata schema)
                    throws DriverException;

    public abstract AbstractSession createSession()
            throws DriverException;

    public abstract NameBuilder createMetadataSource();

    public com.ellefen.cassandracloud.adapter.schematool.Column createColumn(
        String nativeName, 
        String simpleName, 
        boolean nativeSource) throws DriverException {
        // Same pattern as createTable: a plain schematool Column unless a subclass supplies its
        // own.
        return new com.ellefen.cassandracloud.adapter.schematool.Column(nativeName, simpleName, nativeSource);
    }

    /**
     * Writes the baseline database settings every adapter starts from; a subclass that overrides
     * this skips all four settings unless it calls the super method.
     */
    public void applyDefaults(DatabaseProperties properties) {
        properties.setIntProperty("hsqldb.script_format", 2);
        properties.setBooleanProperty("sql.enforce_strict_size", true);
        properties.setIntProperty("sql.avg_scale", 4);
        properties.setBooleanProperty("sql.nulls_order", false);
    }
    
    public String getDescription(DatabaseProperties properties) throws DriverException {
        // Null signals that the provider has no description to offer.
        return null;
    }
    
    public boolean matches(BaseOptions adapterOptions,
            BaseOptions inUrl) {
        // Matching is an exact, case-sensitive String comparison of the two URLs, so differences
        // in option order or spacing make two option sets not match.
        String outUrl = inUrl.getUrl();
        return adapterOptions.getUrl().equals(outUrl);
    }
}
