package com.ellefen.cassandracloud.adapter.metadata;

import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.ColumnRef;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.lib.FileStore;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandrautil.LogUtil;
import com.ellefen.cassandracloud.adapter.AdapterContext;
import com.ellefen.cassandracloud.adapter.AdapterOptions;
import com.ellefen.cassandracloud.adapter.AdapterProvider;
import com.ellefen.cassandracloud.adapter.BaseOptions;
import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.schematool.Column;
import com.ellefen.cassandracloud.adapter.schematool.Schema;
import com.ellefen.cassandracloud.adapter.schematool.Table;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MetaDatabase extends MetadataElement {

    /**
     * Source revision keyword.
     */
    static String revision = "$Revision$";

    public static final int createModeNotExist = 0;
    public static final int createModeForceNew = 1;
    public static final int createModeNo = 2;

    public static HashMap<String, String> adapterFactories;

    static {
        adapterFactories = new HashMap<String, String>();
        adapterFactories.put("Salesforce",  "com.ellefen.cassandracloud.adapter.sforce.SfFactory");
        adapterFactories.put("RightNow",    "com.ellefen.cassandracloud.adapter.rightnow.RightNowFactory");
        adapterFactories.put("OData",       "com.ellefen.cassandracloud.adapter.odata.ODataFactory");
        adapterFactories.put("DynamicsCRM", "com.ellefen.cassandracloud.adapter.dynamicscrm.DynCrmFactory");
        adapterFactories.put("Rollbase",    "com.ellefen.cassandracloud.adapter.rollbase.RollbaseFactory");
        adapterFactories.put("Cassandra",   "com.ellefen.cassandracloud.adapter.cassandra.CassandraAdapter");
        adapterFactories.put("MongoDB",     "com.ellefen.cassandracloud.adapter.mongodb.MongoDBFactory");
    }
    
    /**
     * The registration is synchronized, but reads of the map in getAdapter() are not.
     */
    public static synchronized void
    registerAdapter(
            String adapterId,
            String adapterFactoryClassName)
    {
        adapterFactories.put(adapterId, adapterFactoryClassName);
    }

    private boolean initialized;
    static final int flagOne = 1;
    static final int flagTwo = 2;
    
    private final String databaseName;
    private final String productName;
    private final String configFileName;

    TableCatalog tables;

    MapDefinition mapDef;

    DatabaseUser [] userArray;

    private final HashMap<String,TableMetadata> tableCache = new HashMap<String,TableMetadata>();
    private final HashMap<String,DatabaseUser> userMap = new HashMap<String,DatabaseUser>();
    private final HashMap<String,AdapterProvider> adapterCache = new HashMap<String,AdapterProvider>();

    private int createMode;

    private DatabaseUser currentUser;

    private final Logger logger;

    public final ErrorFactory adapterErrors;

    private EngineSession connection;

    private boolean useIdentity;
    private Object options[] = new Object[0];

    /**
     * Construct a system Database object.
     *
     * @param adapterClassName
     * @param schemaSetName
     */
    public
    MetaDatabase(
            String adapterClassName,
            String schemaSetName)
    {
        logger = Logger.getLogger("datadirect.cloud.sql." + adapterClassName);
        adapterErrors = new ErrorFactory(logger);

        productName = adapterClassName;
        databaseName = schemaSetName;
        configFileName = schemaSetName + ".config";
    }

    public
    AdapterContext
    open(
            DatabaseProperties prop,
            EngineSession connection)
        throws DriverException
    {
        this.connection = connection;

        String userName = prop.getProperty("clouduser");        
        if (userName == null) {
            userName = "";
        }
        String connString = prop.getProperty("cloudconnectionstring");

        // Add the supplied schemaFilter if no config options
        // and wasn't defaulted so left out of the URL.
        String configOptions = addSchemaFilter(connString, prop.getProperty("cloudconfigoptions"));

        String schemaName = prop.getProperty("cloudschema");
        String adapterName = prop.getProperty("cloudadapter");

        int mode = -1;
        DatabaseWriter w = null;
        AdapterContext context = new AdapterContext(productName);
        String modekey = "cloudcreatedb";
        String createMap = prop.getProperty("cloudcreatemap");
        if (createMap!=null && createMap.length()>0)
            modekey = "cloudcreatemap";

        mode = getCreateMode(prop, modekey);
        
        
        boolean configWritten = false;
        boolean doNotWriteConfig = true;
        List<Schema> extraTables = null;
        String myUserName = null, myConfigOptions = null;
        try {
            //
            //  If this looks like a first open.
            //
            if (!initialized) {
                // Set our create mode from this connection's value.
                createMode = mode;

                // Does the configuration file exist?
                doNotWriteConfig = connection.getFileStore().exists(configFileName);

                // Instantiate the adapter.
                AdapterProvider provider = this.getAdapter(adapterName);
                provider.applyDefaults(prop);
                useIdentity = provider.supportsNamedParameters();
                myUserName = useIdentity ? userName : null;
                if (mode == createModeForceNew) {
                    //
                    //  Read any existing configuration so the map name of the native file is known.
                    //
                    try {
                        // The existing config is read only so mapDef names the native file to
                        // delete. If it is missing or unreadable, the name falls back to the
                        // lowercased adapter name.
                        initialize(connection.getFileStore(), provider, myUserName);
                    }
                    catch (Exception e) {
                        // Ignore all errors.
                    }

                    //
                    //  Collect the list of files to attempt to delete.
                    //
                    ArrayList<String> filesToDelete = new ArrayList<String>();
                    String [] otherFiles = new String [] {".log", ".script", ".cache", ".properties", ".backup", ".app.log"};
                    for (int i = 0; i < otherFiles.length; i++)
                        filesToDelete.add(databaseName + otherFiles[i]);

                    // The native file name is databaseName.mapName.native, the same pattern
                    // loadSchema() uses.
                    String nativeMapExtension = (mapDef != null) ? mapDef.getName() : adapterName.toLowerCase();
                    filesToDelete.add(databaseName + '.' + nativeMapExtension + ".native");

                    //
                    //  Delete the files we found.
                    //
                    deleteFiles(filesToDelete);
                    doNotWriteConfig = false;
                }

                //
                //  If the config file does not exist...
                //
                if (!doNotWriteConfig) {
                    //
                    //  If creation is disabled, the config file must already exist.
                    //
                    if (mode == createModeNo)
                        throw ErrorCheck.errorWithArg(465, databaseName);
                    String myUrl = provider.parseUrl(connString).getUrl();
                    myConfigOptions = provider.createOptions(configOptions).getDisplayName();
                    w = new DatabaseWriter(adapterErrors);
                    // extraTables is always null here. The schemas found during the first load are
                    // written later, in the configWritten block.
                    configWritten = writeConfigFile(connection, w, adapterName, userName, schemaName, myUrl, myConfigOptions, extraTables);
                }
                // Read the config file that exists or was just written.
                initialize(connection.getFileStore(), provider, myUserName);

                // Options are checked against the stored config only when the file already existed
                // and creation is not disabled.
                if (doNotWriteConfig) {
                    if (mode != createModeNo)
                        //
                        //  If we're not in create only mode, validate the specified schema name and options.
                        //
                        validateConfigOptions(schemaName, configOptions);
                }
            }
            else {
                if (mode != createModeNo)
                    //
                    //  Do initialization, providing the specified schema and options match.
                    //
                    validateConfigOptions(schemaName, configOptions);
            }

            //
            //  If this is not guest, make sure the user matches the current user for this database file.
            //
            DatabaseUser user = getUser(userName);
            // On later opens the user must match the user of the first open, ignoring case, unless
            // the adapter supports named parameters.
            if (initialized) {
                String currentUserName = currentUser.getName();
                if (!currentUserName.equalsIgnoreCase(userName) && !useIdentity)
                    throw ErrorCheck.errorWithArgs(9038,  new Object [] {currentUserName, userName});
            }
            else
                currentUser = user;

            //
            //  Create the Listener class.
            //
            AdapterProvider provider = getAdapter(mapDef.getAdapterName());

            //  When creating the listener, add supplied schemaFilter, if needed
            //  (matches indirect use).
            StringBuilder builder = new StringBuilder();
            // The stored connection string comes first and the caller's follows it, so newopts
            // holds both. It is then matched against the stored string alone.
            builder.append(mapDef.getConnectionString()).append(";").append(connString);
            BaseOptions newopts = provider.parseUrl(builder.toString());
            // and reparse from effected Map definition
            BaseOptions opts = provider.parseUrl(mapDef.getConnectionString());

            //
            //  Check that the specified url matches the url used when the schema map was created.
            //
            String myUrl = newopts.getUrl();
            // A URL whose identity differs from the one recorded when the map was created is
            // rejected with error 9091.
            if (!provider.matches(newopts, opts)) {
                String createIdentity = opts.getUrl();
                String identityString = newopts.getUrl();

                LogUtil.log(Level.CONFIG, logger, "MetaDatabase.open",
                        "[CONFIG_OPTIONS_MISMATCH=4]" +
                        "[schemaName=" + schemaName + ']' +
                        "[createIdentityString=" + createIdentity + ']' +
                        "[identityString=" + identityString + ']');
                throw ErrorCheck.error(9091);
            }

            //
            //  Read the options, as found in the connection string and/or config options and create the listener.
            //
            AdapterOptions adapterOptions = provider.createOptions(mapDef.getConfigOptions());
            Listener listener = provider.createEntry(context, newopts, this);

            //
            //  Record this new listener and schema map objects.
            //
            if (initialized) {
                // On later opens the listener reuses the catalog that is already loaded. On a
                // first open it gets the catalog after loading, further down.
                listener.setTables(tables);                
            }
            listener.setOptions(adapterOptions);

            AdapterOptions dbo = null;

            //
            //  If this is the first open...
            //
            if (!initialized) {                
                dbo = provider.createOptions(mapDef.getConfigOptions());
                boolean loadWasFiltered = newopts.isSchemaRefresh();
                //
                //  If enabled, rewrite the config file with the current options.
                //
                if (dbo.isEnabled()) {
                    //
                    //  Write the config file now so that it will be available even if an error occurs later.
                    //
                    if (null == w)
                        w = new DatabaseWriter(adapterErrors);
                    writeConfigFile(connection, w, adapterName, userName, schemaName, newopts.getUrl(), dbo.getDisplayName(), extraTables);

                    //
                    //  Unset the option so it is not applied again.
                    //
                    dbo.setEnabled(false);
                }
                //
                //  If strict is enabled...
                //
                if (dbo.isStrict()) {
                    //
                    //  Force a full load.
                    //
                    loadWasFiltered = true;

                    //
                    //  Unset the strict option.
                    //
                    dbo.setStrict(false);
                }

                connection.setIdentifierCase(dbo.getIdentifierCase());
                //
                //  Load the associated schema.
                //
                loadDatabase(databaseName, listener, loadWasFiltered, false, null, connection);

                // Only when this open created the config file are the schemas found during loading
                // written back. The map is then re-read and the load repeated, without forcing it.
                if (configWritten) {
                    List<Schema> schemas = listener.getExtraSchemas();
                    if (null != schemas) {
                        //
                        //  Rewrite the config file with the schemas found while loading.
                        //
                        writeConfigFile(connection, w, adapterName, userName, schemaName, myUrl,
                                myConfigOptions, schemas);
                        initialize(connection.getFileStore(), provider, myUserName);
                        loadDatabase(databaseName, listener, false, false, null, connection);
                    }
                }
                listener.setTables(tables);
            }

            //
            //  Register the table objects.
            //
            int tableCount = tables.getCount();
            for (int i = 0; i < tableCount; i++) {
                TableMetadata table = tables.get(i);

                context.register(listener, table.getName());
            }
            // The object counts as initialized only after every step succeeded, so a failed first
            // open is attempted again as a first open.
            initialized = true;
        } catch (DriverException f) {
            // A config file created during this failed open is deleted so the next open starts
            // over. Any failure of that cleanup is only logged.
            if (!doNotWriteConfig) {
                try {
                    connection.getFileStore().delete(configFileName);
                }
                catch (Throwable t) {
                    if (logger.isLoggable(Level.CONFIG))
                        logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.open", "failed cleanup of config file", t);
                }
            }
            throw f;
        }
        catch (Exception e) {
            if (!doNotWriteConfig) {
                try {
                    connection.getFileStore().delete(configFileName);
                }
                catch (Throwable t) {
                    if (logger.isLoggable(Level.CONFIG))
                        logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.open", "failed cleanup of config file", t);
                }
            }
            // Errors other than CloudSqlException are wrapped as error 458.
            throw ErrorCheck.wrap(e, 458, null);
        }
        return context;
    }

    final void
    loadDatabase(
            String schemaSetName,
            Listener listener,
            boolean forceLoad,
            boolean isRefresh,
            HashMap <String,Integer> lastCvCounts,
            EngineSession connection)
        throws DriverException
    {

        try {
            loadSchema(schemaSetName, listener, forceLoad, isRefresh, lastCvCounts, connection);
        }
        catch (DriverException e) {
            //
            //  Retry with a forced load if the cached counts no longer match.
            //
            boolean doTryAgain = false;
            int code = e.getErrorCode();
            // A retry happens only once, only for errors 9530 and 9531, only when the load was
            // not already forced, and only when no cached counts were given, that is when the
            // stale native file was read. The retry forces a load and passes no counts.
            if ( (code == 9531 || code == 9530) && !forceLoad && lastCvCounts == null)
                doTryAgain = true;

            if (!doTryAgain)
                throw e;

            loadSchema(schemaSetName, listener, true, isRefresh, null, connection);
        }
    }

    /**
     * Load the table objects for this database.
     *
     * @param schemaSetName
     * @param listener
     * @throws CloudSqlException
     */
    private final void
    loadSchema(
            String schemaSetName,
            Listener listener,
            boolean forceLoad,
            boolean isRefresh,
            HashMap <String,Integer> lastCvCounts,
            EngineSession connection)
        throws DriverException
    {
        AdapterProvider provider = listener.getProvider();
        AdapterOptions adapterOptions = provider.createOptions(mapDef.getConfigOptions());

        NativeMetadata nativeMeta;
        String nativeMetaFileName = null;
        String nativeMetaFileTraceName = null;
        FileStore supportLib = connection.getFileStore();
        try {
            nativeMeta = provider.createSchema(this, adapterOptions);

            nativeMeta.updateSchema(listener);
            nativeMetaFileName = schemaSetName+"."+mapDef.name+".native";

            //
            //  If the native metadata file exists.
            //
            boolean success = false;
            // The cached native file is used only when it exists, no forced load was asked for,
            // and no cached counts were supplied. Any of those conditions sends the code to a full
            // load below.
            if (supportLib.exists(nativeMetaFileName) && !forceLoad && lastCvCounts == null) {
                //
                //  Try to read it and validate the data.
                //
                InputStream ins = connection.getFileStore().openInput(nativeMetaFileName);
                try {
                    success = nativeMeta.read(nativeMetaFileName, ins, schemaSetName);
                    ins.close();
                    ins = null;
                }
                catch (DriverException e) {
                    throw e;
                }
                finally {
                    if (null != ins)
                        ins.close();
                }
            }

            //
            //  If reading the metadata failed.
            //
            if (!success) {
                if (!isRefresh) {
                    nativeMeta.loadObjects(listener);
                }
                else {
                    nativeMeta.refreshField(listener, isRefresh);
                }
                //
                //  The "load" was finished, write the metadata out to the file.
                //
                supportLib.delete(nativeMetaFileName);
                OutputStream outs = null;
                try {
                    outs = new BufferedOutputStream(supportLib.openOutput(nativeMetaFileName), 16384);
                    nativeMeta.write(outs);
                    outs.close();
                    outs = null;
                }
                finally {
                    // If the write did not finish, the stream is closed and the half-written
                    // native file is deleted, so the next load does not read a truncated cache.
                    if (null != outs) {
                        outs.close();
                        supportLib.delete(nativeMetaFileName);
                    }
                }
            }
            // Validation runs on both paths, whether the metadata came from the file or from a
            // fresh load.
            nativeMeta.validate(listener, mapDef.getSchemas());

            //
            //  Create the schema map for this database.
            //
            NameBuilder metaSource = provider.createMetadataSource();
            metaSource.setOptions(adapterOptions).setSchemas(mapDef.getSchemas()).setNativeMetadata(nativeMeta).setDatabase(this);
            metaSource.setListener(listener);
            // This replaces the table catalog that every getter and registration in open() reads
            // from.
            tables = metaSource.build();
        }
        catch (FileNotFoundException e) {
            String name;
            name = (nativeMetaFileTraceName != null ? nativeMetaFileTraceName : nativeMetaFileName);
            throw ErrorCheck.wrap(e, 467, name);
        }
        catch (IOException e) {
            String name = (nativeMetaFileTraceName != null ? nativeMetaFileTraceName : nativeMetaFileName);
            throw ErrorCheck.wrap(e, 452, name);
        }
    }

    /**
     * Write the configuration file.
     *
     * @param connection
     * @param writer
     * @param adapterName
     * @param user
     * @param databaseName
     * @param connectionString
     * @param configOptions
     * @param extraTables
     * @throws CloudSqlException
     */
    private final boolean
    writeConfigFile(
            EngineSession connection,
            DatabaseWriter writer,
            String adapterName,
            String user,
            String databaseName,
            String connectionString,
            String configOptions,
            List<Schema> extraTables)
        throws DriverException
    {
        OutputStream outs = null;
        try {
            try {
                // When the prefix is "jdbc:", the local directory checks are skipped and the file
                // store alone is used.
                if ("jdbc:".equals(connection.getUrlPrefix())) {
                }
                else {
                    //
                    //  Verify that the configuration file name is writeable.
                    //
                    File config = new File(configFileName);
                    if (config.exists()) {
                        if (config.isDirectory())
                            throw ErrorCheck.error(9549);
                    }
                    else {
                        File parent = config.getParentFile();
                        if (null != parent) {
                            if (parent.exists()) {
                                if (!parent.isDirectory())
                                    throw ErrorCheck.errorWithArg(9550, parent.getPath());
                            }
                            else {
                                try {
                                    parent.mkdirs();
                                }
                                catch (Exception e) {
                                    throw ErrorCheck.wrap(e, 9273, configFileName);
                                }
                            }
                        }
                    }
                }
                    
                // Any exception before outs is cleared leaves outs set. The finally block then
                // closes the stream and deletes the partial config file.
                outs = new BufferedOutputStream(connection.getFileStore().openOutput(configFileName), 16384);
                writer.writeDatabase(adapterName, user, databaseName, connectionString, configOptions, extraTables, outs);
                outs.close();
                outs = null;
                // The method returns true or throws, so the result never reports false.
                return true;
            }
            finally {
                if (null != outs) {
                    outs.close();
                    connection.getFileStore().delete(configFileName);
                }
            }
        }
        catch (FileNotFoundException e) {
            throw ErrorCheck.wrap(e, 9273, configFileName);
        }
        catch (IOException e) {
            throw ErrorCheck.wrap(e, 452, configFileName);
        }
    }

    public void
    refresh(
            Listener listener,
            SchemaMetadata table,
            boolean forceLoad,
            java.util.HashMap<String,Integer> lastCvCounts)
        throws DriverException
    {
        loadDatabase(databaseName, listener, forceLoad, false, lastCvCounts, connection);
    }

    public void setOptions(Object[] options) {
        this.options = options;
    }
    
    /**
     * Returns true only when the options array contains the exact string "REFRESH_MAP_NEW".
     */
    public Boolean isRefreshMapNew() {
        return options != null && Arrays.asList(options).contains("REFRESH_MAP_NEW");
    }
    

    public void
    reload(
            Listener listener,
            boolean forceLoad,
            boolean isRefresh)
        throws DriverException
    {
        loadDatabase(databaseName, listener, forceLoad, isRefresh, null, connection);
    }

    /**
     * Validate the specified schema name and config option string against what was stored in the config file.
     *
     * @param name
     * @param cfgOptions
     * @throws CloudSqlException
     */
    private final void
    validateConfigOptions(
            String name,
            String cfgOptions)
        throws DriverException
    {
        if (!mapDef.getName().equals(name)) {
            if (logger.isLoggable(Level.CONFIG))
                logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.validateConfigOptions", "[CONFIG_OPTIONS_MISMATCH=1]");
            throw ErrorCheck.error(9090);
        }

        if ((null != cfgOptions) && (0 != cfgOptions.length())) {
            AdapterProvider provider = this.getAdapter(mapDef.getAdapterName());
            AdapterOptions createOptions = provider.createOptions(mapDef.getConfigOptions());
            AdapterOptions connectOptions = provider.createOptions(cfgOptions);
            String createIdentity = createOptions.computeDisplayName();
            String connectIdentity = connectOptions.computeDisplayName();
            if (!createIdentity.equals(connectIdentity)) {
               LogUtil.log(Level.CONFIG, logger, "MetaDatabase.validateConfigOptions",
                        "[CONFIG_OPTIONS_MISMATCH=2]" +
                        "[schemaName=" + name + ']' +
                        "[adapterName=" + mapDef.getAdapterName() + ']' +
                        "[createIdentity=" + createIdentity + ']' +
                        "[connectIdentity=" + connectIdentity + ']');
               throw ErrorCheck.error(9090);
            }
        }
    }

    /**
     * Find the owner of the specified schema. If no owner, return PUBLIC.
     *
     * @param schemaName
     * @return
     */
    public String
    getOwnerName(
            String schemaName)
    {
        String ownerName;
        DatabaseUser user = userMap.get(schemaName);
        // Returns PUBLIC when the name is not a known user or the user has no default schema.
        if ((user != null) && ((ownerName = user.getDefaultSchema()) != null)) {

        } else {
            ownerName = "PUBLIC";
        }
        return ownerName;
    }

    public SchemaMetadata getTable(String name) {
        return tables.schemasByName.get(name);
    }

    public DatabaseUser getUser(String name) {
        return userMap.get(name);
    }

    public EngineSession getConnection() {
        return connection;
    }

    public TableMetadata
    getTableColumn(
            ColumnRef.Name ref)
    {
        SchemaMetadata table;
        TableMetadata column;
        
        table = getTable(ref.table);
        column = table.getObjectByName(ref.name);
     
        return column;
    }

    public SchemaMetadata getTableAt(int idx) {
        return tables.schemaArray[idx];
    }

    public int getTableCount() {
        return tables.schemaArray.length;
    }

    public DatabaseUser getUserAt(int schemaIndex) {
        return userArray[schemaIndex];
    }

    public int getUserCount() {
        return userArray.length;
    }

    public String
    getDatabaseName()
    {
        return databaseName;
    }

    public TableCatalog getSchema() {
        return tables;
    }

    public MapDefinition getMap() {
        return mapDef;
    }

    /**
     * Re-read the config file for the current user.
     */
    public void reinitialize() {
        // The config is re-read for the user fixed at first open, so this needs open() to have
        // completed.
        initialize(connection.getFileStore(), getAdapter(mapDef.getAdapterName()), currentUser.name);
    }

    /**
     * Merge the listener's extra schemas into the map and, if anything changed,
     * rewrite the config file and reload.
     *
     * @param provider
     */
    public void
    updateSchema(
            Listener provider)
        throws Exception
    {
        // The merge changes mapDef's schema list in place. The file rewrite and reload below
        // happen only when something was added.
        boolean changes = mergeSchemas(provider.getExtraSchemas());

        //
        //  If the schema is changed.
        //
        if (changes) {
            OutputStream outs;
            DatabaseWriter w = new DatabaseWriter(adapterErrors);
            try {
                connection.getFileStore().delete(configFileName);
                outs = new BufferedOutputStream(connection.getFileStore().openOutput(configFileName), 16384);
                w.writeDatabase(provider.getMapInfo().getAdapterName(), currentUser.name,
                                provider.getMapInfo().name,
                                provider.getOptions().getUrl(), provider.getMapInfo().getConfigOptions(),
                                mapDef.getSchemas(), outs);
                outs.close();
            } catch (Exception e) {
                throw e;
            }

            // Reinitialize before reload to update list of schemas and configOptions.
            initialize(connection.getFileStore(), getAdapter(mapDef.getAdapterName()), currentUser.name);
            //
            //  Load the new metadata.
            //
            loadDatabase(databaseName, provider, false, provider.isRefresh(), null, connection);
        }
    }

    /**
     * Add the supplied tables to the schema maps.
     *
     * @param extraTables
     * @return true if anything was added
     */
    private final boolean
    mergeSchemas(List<Schema> extraTables) {
        boolean isChanged = false;
        // New schemas are matched to existing ones by exact, case-sensitive name. An unmatched
        // schema is appended whole.
        List<Schema> map = mapDef.getSchemas();
        // Match each new schema against the existing ones.
        for (Schema newSchema: extraTables) {
            Schema targetSchema = null;
            for (Schema schema: map)
                if (newSchema.getName().equals(schema.getName())) {
                    targetSchema = schema;
                    break;
                }
            if (targetSchema == null) {
                map.add(newSchema);
                isChanged = true;
            }
            else {
                // This set starts with the existing aliases and also receives the renamed ones, so
                // two new tables can never take the same alias.
                HashSet<String> tables = new HashSet<String>();

                //
                //  Initialize a set of tables for this owner.
                //
                for (Table t: targetSchema.getTables())
                    tables.add(t.getAlias());

                //
                //  Look at the new tables.
                //
                ArrayList<Table> x = newSchema.getTables();
                ArrayList<Table> y = targetSchema.getTables();
                ArrayList<Table> deferredX = new ArrayList<Table>();
                for (Table tx: x) {
                    //
                    //  Look for this table in our table list.
                    //
                    Table to = null;
                    for (Table ty: y)
                        if (sameTable(tx, ty)) {
                            to = ty;
                            break;
                        }

                    //
                    //  If this is a new table.
                    //
                    if (to == null) {
                        String name = tx.getAlias();
                        if (tables.contains(name)) {
                            name = NameUtil.makeUnique(name, tables);
                            tx.setAlias(name);
                            tables.add(name);
                        }
                        // New tables are added only after the scan, so they are not compared
                        // against each other. Tables with no fields are dropped.
                        deferredX.add(tx);
                    }
                    else {
                        //
                        //  Process and update any new columns.
                        //
                        ArrayList<Column> vx = tx.getColumns();
                        ArrayList<Column> vy = to.getColumns();
                        ArrayList<Column> newColumns = new ArrayList<Column>();
                        // Columns are matched by exact name, and only missing columns are added.
                        // Existing columns are never changed or removed.
                        for (Column cx: vx) {
                            Column co = null;
                            for (Column cy: vy)
                                if (cx.getName().equals(cy.getName())) {
                                    co = cy;
                                    break;
                                }
                            if (co == null)
                                newColumns.add(cx);
                        }
                        for (Column c: newColumns) {
                            to.addColumn(c);
                            isChanged = true;
                        }
                    }
                }
                for (Table tx: deferredX)
                    if (tx.getFields().size() != 0) {
                        targetSchema.addTable(tx);
                        isChanged = true;
                    }
            }
        }
        return isChanged;
    }

    /**
     * Compare two tables to see if they represent the same table.
     *
     * @param tx
     * @param ty
     * @return
     */
    private final boolean
    sameTable(
            Table tx,
            Table ty)
    {
        //
        //  If the tables are not the same type (cv or base-table), return no.
        //
        if (tx.isView() != ty.isView())
            return false;

        //  Table types the same..
        //
        //  If the names are not the same, return no.
        //
        if (!tx.getName().equals(ty.getName()))
            return false;

        //  Names equal..
        //
        //  If this is a cv form.
        if (tx.isView())
            return true;

        //
        //  If the sqltypeof's do not match, return no.
        //
        if (!ty.getSqlType().equals(tx.getSqlType()))
            return false;

        //  Same sqltypeof..
        //
        //  Compare all the columns in both tables.
        //
        ArrayList<Column> cvMembers = tx.getColumns();
        ArrayList<Column> cvMembers2 = ty.getColumns();
        
        // The column check runs one way only, so extra columns in ty still count as the same table
        // and get merged as new columns.
        for (Column c1: cvMembers) {
            Column member2 = null;
            for (Column c2: cvMembers2)
                if (c1.getName().equals(c2.getName()))
                    member2 = c2;
            if (member2 == null)
                return false;
        }

        //
        //  All tests passed, these are the same table.
        //
        return true;
    }

    /**
     * Delete all the files in the specified list.  An error will be thrown if the file exists
     * and can not be deleted.  A log entry will also be recorded.
     *
     * @param files
     * @throws CloudSqlException
     */
    private final void
    deleteFiles(
            ArrayList<String> files)
        throws DriverException
    {
        FileStore supportLib = connection.getFileStore();
        int count = files.size();
        for (int i = 0; i < count; i++) {
            String fileName = files.get(i);
            // Files that do not exist are skipped. The first file that cannot be deleted stops the
            // loop with error 9094, so later files are left in place.
            if (supportLib.exists(fileName))
                if (!supportLib.delete(fileName)) {
                    logger.fine("CREATEMODE: Unable to delete: " + fileName);
                    throw ErrorCheck.errorWithArg(9094, fileName);
                }
        }
    }

    /**
     * Initialize the data.
     *
     * @param supportLib
     * @param provider
     * @param currentUser
     * @throws CloudSqlException
     */
    public void
    initialize(
            FileStore supportLib,
            AdapterProvider provider,
            String currentUser)
        throws DriverException
    {
        //
        //  Clean out our data.
        //
        tableCache.clear();
        // The caches are cleared first, so a failed parse leaves the user map empty and does not
        // mix in entries from the previous file.
        userMap.clear();

        //
        //  Create an input stream from the data source.
        //
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.initialize", "Attaching to database: " + configFileName);

        try {
            InputStream ins = supportLib.openInput(configFileName);
            XMLInputFactory factory = Listener.createInputFactory();
            try {
                XMLStreamReader cursor = factory.createXMLStreamReader(ins, "UTF-8");
                int eventType = cursor.next();
                while (eventType != XMLStreamReader.END_DOCUMENT) {
                    switch (eventType) {
                        case XMLStreamReader.START_ELEMENT:
                            // The first element of the document must be Database. Only versions 1
                            // and 2 are accepted, and a missing version reads as 0 and is
                            // rejected.
                            requireStartElement(cursor, "Database");
                            int fileVersion = readIntAttribute(cursor, null, "version", 0);
                            //
                            //  For now only support range 1 and 2.
                            //
                            if ( 2 != fileVersion && fileVersion != 1)
                                throw ErrorFactory.invalidRangeOption(configFileName, fileVersion, 2);
                            parseDatabase(databaseName, cursor, provider, currentUser, fileVersion);
                            break;
                    }
                    eventType = cursor.next();
                }
                cursor.close();
            }
            catch (XMLStreamException e) {
                throw ErrorFactory.xmlError(e);
            }
            ins.close();
        }
        catch (FileNotFoundException e) {
            throw ErrorCheck.wrap(e, 467, configFileName);
        }
        catch (IOException e) {
            throw ErrorCheck.wrap(e, 452, configFileName);
        }
    }

    /**
     * Parse the information about this database.
     *
     * @param schemaSetName
     * @param cursor
     * @param provider
     * @param currentUser
     * @throws XMLStreamException
     * @throws CloudSqlException
     */
    private final void
    parseDatabase(
            String schemaSetName,
            XMLStreamReader cursor,
            AdapterProvider provider,
            String currentUser,
            int fileVersion)
        throws XMLStreamException, DriverException
    {
        Object obj;
        DatabaseUser firstUser = null;

        int eventType = cursor.next();
        while (eventType != XMLStreamReader.END_ELEMENT) {
            switch (eventType) {
                case XMLStreamReader.START_ELEMENT:
                    String elementName = cursor.getLocalName();
                    if (elementName.compareTo("User") == 0) {
                        obj = new DatabaseUser();
                        ((DatabaseUser)obj).readFrom(cursor);
                        userMap.put(((DatabaseUser) obj).getName(), (DatabaseUser) obj);
                        if (firstUser==null)
                            firstUser = (DatabaseUser) obj;
                    }
                    else if ((fileVersion > 1) && (elementName.compareTo("Map") == 0)) {
                        obj = new MapDefinition();
                        mapDef = (MapDefinition) obj;
                        mapDef.read(schemaSetName, cursor, provider);
                    }
                    else if ((fileVersion == 1) && (elementName.compareTo("Schema") == 0)) {
                        String schemaType = cursor.getAttributeValue(null, "type");
                        // This throws a NullPointerException when a version-1 Schema element has
                        // no type attribute.
                        if (!schemaType.equals("local")) {
                            obj = new MapDefinition();
                            mapDef = (MapDefinition) obj;
                            mapDef.read(schemaSetName, cursor, provider);
                        }
                    }
                    break;
            }
            eventType = cursor.next();
        }

        //
        //  If there is no user entry with the current user name, create one
        //  based on the first user.
        //
        if ( (currentUser != null) && (firstUser != null)) {
            if (userMap.get(currentUser) == null) {
                DatabaseUser user = new DatabaseUser();
                user.setDefaultSchema(firstUser.getDefaultSchema());
                user.setUseSchemas(firstUser.getUseSchemas());
                user.name = currentUser;
                userMap.put(currentUser, user);                
            }
        }

        //
        //  Store the user values for retrieval later.
        //
        Collection<DatabaseUser> x = userMap.values();
        // The array is rebuilt on each parse, and its order follows HashMap iteration, not the
        // order in the file.
        userArray = new DatabaseUser[x.size()];
        x.toArray(userArray);
    }

    /**
     * Determine the create mode from the connection properties.
     *
     * @param props
     * @return
     * @throws CloudSqlException
     */
    private final int
    getCreateMode(
            DatabaseProperties props,
            String key)
        throws DriverException
    {
        int mode;
        String x = props.getProperty(key);        
        // A missing or empty value means "notexist". Values are matched ignoring case, and
        // anything unrecognised is an error.
        if ((x == null) || (x.length() <= 0))
            mode = createModeNotExist;
        else {
            x = x.toLowerCase();
            if (x.equals("forcenew"))
                mode = createModeForceNew;
            else if (x.equals("notexist"))
                mode = createModeNotExist;
            else if (x.equals("no"))
                mode = createModeNo;
            else
                throw adapterErrors.invalidValue(key);
        }
        return mode;
    }

    /**
     * Find the requested adapter by name.
     *
     * @param adapterName
     * @return
     * @throws CloudSqlException
     */
    public AdapterProvider
    getAdapter(
            String adapterName)
        throws DriverException
    {
        AdapterProvider adapter = adapterCache.get(adapterName);
        if (adapter == null) {
            String factoryClassName = adapterFactories.get(adapterName);
            if (factoryClassName != null) {
                try {
                    Class<?> adapterClass = Class.forName(factoryClassName);
                    Constructor<?> constructor;
                    
                    try {
                        // Factories can take either (product) or (adapterName, product). The
                        // one-argument constructor is tried first.
                        constructor = adapterClass.getConstructor(new Class[] { String.class });
                    }
                    catch (NoSuchMethodException e) {
                        constructor = adapterClass.getConstructor(new Class[] { String.class, String.class });                        
                    }

                    if (constructor.getParameterTypes().length == 1)
                        adapter = (AdapterProvider) constructor.newInstance(new Object [] {productName});
                    else
                        adapter = (AdapterProvider) constructor.newInstance(new Object [] {adapterName, productName});
                } catch (Exception e) {
                    throw ErrorCheck.wrap(e, 458, factoryClassName);                    
                }
            }
            // An unknown adapter name caches and returns null, so the caller's next call fails.
            adapterCache.put(adapterName, adapter);
        }
        return adapter;
    }

    /**
     * Add in the supplied schema filter, if present and not already present.
     */
    protected static String
    addSchemaFilter(
            String connString,
            String configOptions)
    {
        // Only a match past position 0 counts, so a connection string that begins with
        // "schemafilter=" is never copied into the config options.
        int pos = connString.indexOf("schemafilter=");
        if (pos > 0) {
            // schemaFilter present..
            if (configOptions == null || -1 == configOptions.indexOf("schemafilter=")) {
                // Only brought to configOptions when not already present.
                String segment = null;
                // The segment runs up to the next ';', or to the end of the string when the filter
                // is the last entry.
                int endPos = connString.indexOf(';', pos);
                if (-1 == endPos) {
                    // schemaFilter is last part of connection string.
                    segment = connString.substring(pos);
                }
                else {
                    segment = connString.substring(pos, endPos);
                }
                // Don't add if default (empty schema filter)
                if (!segment.equals("schemafilter=")) {
                    int len = 0;
                    // Options of length 2 are taken as an empty "()" and replaced whole. Otherwise
                    // the closing paren is cut and the filter is appended, with a ';' separator
                    // unless the options already end in ";)". For example "(a=1)" with
                    // "schemafilter=x" becomes "(a=1;schemafilter=x)".
                    if (configOptions != null && !configOptions.isEmpty() && (len=configOptions.length()) != 2 ) {
                        boolean single = configOptions.endsWith(";)");
                        // Replace closing paren with connection filter
                        configOptions = configOptions.substring(0, len-1) +
                                        (single ? "" : Character.valueOf(';')) +
                                        segment + ')';
                    }
                    else {
                        // Null, empty or two-character options become just the filter in parens,
                        // for example "(schemafilter=x)".
                        configOptions = '(' + segment + ')';
                    }
                }
            }
        }
        return configOptions;
    }
}
