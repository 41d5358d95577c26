/*
 * Plugs Cassandra into the generic adapter framework. It turns URL prefixes and connection
 * locations into option objects, which are cached per string in static tables shared by every
 * instance. It then builds the session, metadata and statement objects that use those options.
 * Options passed back in must be the Cassandra types this class creates, because the factory
 * methods cast them. A build id is read once at class load, and selected size and precision
 * settings can be picked out of a connection string.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.AbstractSession;
import com.ellefen.cassandracloud.adapter.AdapterContext;
import com.ellefen.cassandracloud.adapter.AdapterOptions;
import com.ellefen.cassandracloud.adapter.AdapterProvider;
import com.ellefen.cassandracloud.adapter.BaseMetaData;
import com.ellefen.cassandracloud.adapter.BaseOptions;
import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.metadata.MetaDatabase;
import com.ellefen.cassandracloud.adapter.metadata.NameBuilder;
import com.ellefen.cassandracloud.adapter.metadata.NativeMetadata;
import com.ellefen.cassandracloud.adapter.metadata.SchemaMetadata;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandrautil.ResourceLoader;
import com.ellefen.cassandrautil.UtilException;
import com.ellefen.jdbc.cassandra.CassandraConstants;

import java.util.Hashtable;
import java.util.logging.Logger;

public class CassandraAdapter extends AdapterProvider {

    private static String revision = "$Revision$";
	
	public static final String ADAPTER_NAME = "Cassandra";
    public static final String PRODUCT_NAME = "Apache Cassandra";
    public static final String buildId;
    public static final Integer	MAJOR_VERSION = 11;
    public static final Integer	MINOR_VERSION = 0;

    static {
        // Falls back to "????" when the properties file cannot be loaded or has no buildid entry;
        // the local variable lets the final field be assigned exactly once, after the try.
        String build = "????";
        try {
            build = new ResourceLoader(new CassandraConstants().getClass(),
                    "cassandra.properties").getProperties().getProperty(
                    "buildid", build);
        } catch (UtilException ex) { }
        buildId = build;
    }

    /**
     * Static, so all adapter instances share one cache; each cached options object keeps the error
     * factory of the adapter that first built it.
     */
    private static Hashtable<String, CassandraConnectionOptions> catalogCache = new Hashtable<String, CassandraConnectionOptions>();
    private static Hashtable<String, CassandraOptions> schemaCache = new Hashtable<String, CassandraOptions>();

    private final Logger logger;
    private final CassandraErrorFactory context;

    public CassandraAdapter(String locale) {
        // Logger.getLogger returns the same logger for the same name, so adapters built with one
        // locale share a logger and its handlers.
        this.logger = Logger.getLogger("com.ellefen.cassandracloud.adapter." + locale);
        this.context = new CassandraErrorFactory(logger);
    }

    @Override
    public BaseOptions parseUrl(String urlPrefix) throws DriverException {
        // Hashtable rejects null keys, so a null prefix is cached under the empty string.
        if (null == urlPrefix)
            urlPrefix = "";
        CassandraOptions urlOptions = schemaCache.get(urlPrefix);
        if (null == urlOptions) {
            urlOptions = new CassandraOptions(urlPrefix, context);
            schemaCache.put(urlPrefix, urlOptions);
        }
        return urlOptions;
    }

    @Override
    public Listener createEntry(AdapterContext adapterContext,
            BaseOptions urlOptions, MetaDatabase info) throws DriverException {
        // The cast requires urlOptions to have come from parseUrl.
        return new CassandraSession(this, adapterContext,
                (CassandraOptions) urlOptions, info);
    }

    @Override
    public AdapterOptions createOptions(String location) throws DriverException {
        // As in parseUrl, a null location is cached under the empty string.
        if (null == location)
            location = "";
        CassandraConnectionOptions options = catalogCache.get(location);
        if (null == options) {
            options = new CassandraConnectionOptions(location, context);
            catalogCache.put(location, options);
        }
        return options;
    }

    @Override
    public NativeMetadata createSchema(MetaDatabase dbMetadata,
            AdapterOptions connection) throws DriverException {
        // The cast requires connection to have come from createOptions.
        return new CassandraMetadata(dbMetadata, this,
                (CassandraConnectionOptions) connection);
    }

    @Override
    public BaseMetaData createStatement(SchemaMetadata schema) throws DriverException { 
        return new CassandraBaseMetaData(schema);
    }

    @Override
    public AbstractSession createSession() throws DriverException {
        return new NoOpHandler();
    }

    public CassandraErrorFactory getContext() {
        return context;
    }

    @Override
    public boolean supportsNamedParameters() {
        return true;
    }

    @Override
    public NameBuilder createMetadataSource() {
        return new CassandraNameBuilder();
    }

    @Override
    public String getDescription(DatabaseProperties settings) throws DriverException {
        String[] names = {
                "asciisize",
                "blobsize",
                "varcharsize",
                "decimalprecision",
                "decimalscale",
                "varintprecision"};
        // Matching runs on the lowercased string, so keys are found in any case and the returned
        // pairs are lowercase too.
        String connString = settings.getValue("cloudconnectionstring").toLowerCase();
        int first = -1, last = -1;
        StringBuffer buffer = new StringBuffer();
        // Pairs come out in the order of names, not their order in the string, and only the first
        // occurrence of each key is used; for example "Host=x;BlobSize=100;AsciiSize=20" gives
        // "asciisize=20;blobsize=100".
        for (int i = 0; i < names.length; i++) {
            first = connString.indexOf(names[i]);
            if (first == -1)
                continue;
            last = connString.indexOf(';', first);
            // A pair with no trailing semicolon runs to the end of the string.
            if (last == -1)
                last = connString.length();
            // A separator goes only between pairs.
            if (0 != buffer.length())
                buffer.append(';');
            buffer.append(connString.substring(first, last));
        }
        return buffer.toString();
    }
}
