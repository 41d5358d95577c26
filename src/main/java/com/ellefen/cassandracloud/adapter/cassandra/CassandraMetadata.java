/*
 * Builds the driver's relational view of a Cassandra cluster by querying the server's system
 * tables over the session socket, turning each keyspace into a package and each table into a
 * schema node. updateSchema must run first: it creates the type registry and picks either the
 * system_schema queries or the legacy system queries. loadObjects then reads keyspaces, tables and
 * columns in that order, loading user type definitions and index targets beforehand when the newer
 * tables exist. Column type strings are rewritten by a small cursor-based parser
 * (convertNativeType and the parse methods), resolveTypeName and stripFrozenWrappers. Each table's
 * columns are buffered, sorted by key position and flushed to linkColumns, which splits map, list
 * and set columns into child tables and tuples and user types into sub-columns. The per-index
 * field accessors all read from the same type registry.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.metadata.NativeField;
import com.ellefen.cassandracloud.adapter.metadata.MetaDatabase;
import com.ellefen.cassandracloud.adapter.metadata.MetadataPackage;
import com.ellefen.cassandracloud.adapter.metadata.NameUtil;
import com.ellefen.cassandracloud.adapter.metadata.NativeMetadata;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.map.SqlTypeMap;

import static com.ellefen.cassandracloud.adapter.cassandra.TypeParser.skipIdentifier;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Cassandra native metadata.
 */
public class CassandraMetadata extends NativeMetadata {
    private static String revision = "$Revision$";

	/**
	 * Returned unchanged by getNativeVersion.
	 */
	public static final int defaultVersion=2;
	
	private static final ArrayList<String> reservedNames = new ArrayList<String>();

	private static final int stateIdle = 0;
	private static final int stateReading = 1;
	private static final int stateWriting = 2;
	private static final int stateFlushed = 3;
	private static final int stateClosed = 4;
	private static final int stateFailed = 5;
	private static final int stateRetry = 6;
	private static final int stateDone = 7;
	
	/**
	 * Kind strings compared against row[4]; the newer schema reports clustering columns as
	 * "clustering", which loadObjects rewrites to clusteringKeyKind so both schema layouts test
	 * against the same values.
	 */
	public static final String regularKind = "regular";
	public static final String partitionKeyKind = "partition_key";
	public static final String clusteringKeyKind = "clustering_key";

    /**
     * Appended to a collection column's name to form the source name of the element, key, value or
     * index columns in the child table that linkColumns builds for it.
     */
    public static final String setSuffix = "$SET";
    public static final String listSuffix = "$LIST";
    public static final String listIdSuffix = "$LISTID";
    public static final String mapKeySuffix = "$MAPKEY";
    public static final String mapValueSuffix = "$MAPVALUE";

    public static final int defaultFlags = 0;
    public static final int collectionFlagA = 32;
    public static final int collectionFlagB = 33;
    public static final int collectionFlagC = 34;
    public static final int tupleFlagA = 48;
    public static final int tupleFlagB = 49;
        
	/**
	 * Bound to namespacePrefix by writeExtras when metadata is written as XML.
	 */
	public static final String namespaceUri = "http://datadirect.com/cloud/native/cassandra";
	public static final String emptyValue = "";
	public static final String keyspaceAttrName = "keyspace";
	public static final String parentTableAttrName = "parentTable";
	public static final String parentObjectAttrName = "parentObject";
	public static final String canRetrieveAttrName = "canRetrieve";
	public static final String nativeNameAttrName = "nativeName";
    public static final String isIndexedAttrName = "isIndexed";
    public static final String tableTypeAttrName = "tableType";
    public static final String partitionKeyAttrName = "partitionKey";
    public static final String tupleIndexAttrName = "tupleIndex";
    public static final String numFieldsInTupleAttrName = "numFieldsInTuple";
    public static final String complexFieldTypeAttrName = "complexFieldType";
    public static final String udtElementAttrName = "udtElement";
    public static final String nestedTypeAttrName = "nestedType";
    
    CassandraAdapter options;
	private final CassandraConnectionOptions connectionConfig;
    /**
     * Read once in the constructor and passed to NameUtil, so nameMapper works with the values
     * held at construction.
     */
    private final boolean quoteIdentifiers;
    private final String catalogName;
    /**
     * Every key of the table map in loadObjects and linkColumns is built from mapName on this
     * instance, so registering and looking up names must both go through it.
     */
    NameUtil nameMapper;
    /**
     * Assigned by updateSchema; the types and indexes queries stay null for the legacy tables, and
     * loadObjects runs them only when the newer tables exist.
     */
    private String selectKeyspacesQuery;
	private String selectTablesQuery;
	private String selectColumnsQuery;
    private String selectTypesQuery;
    private String selectIndexesQuery;
    /**
     * Recreated on each updateSchema call; the field accessors, resolveTypeName and the schema
     * nodes all read it, so none of them may run before updateSchema.
     */
    TypeRegistry schema;
	static String namespacePrefix="cass";
	/**
	 * Name of the position column added to every list child table, also registered under the child
	 * table's name mapping.
	 */
	static String currentListIndexColumn = "current_list_index";
	/**
	 * Column names of the two columns in a map child table: keyColumnName holds the map key and
	 * valueColumnName the value.
	 */
	static final String keyColumnName = "keycol";
	static final String valueColumnName = "valuecol";
	/**
	 * Joined into typePrefix; each TypeClass field below is this prefix followed by a simple class
	 * name, and normalizeTypeName swaps those qualified names for short type names.
	 */
	static final char[] typePrefixChars = {
	    'o','r','g','.','a','p','a','c','h','e','.','c','a','s','s','a','n','d','r','a','.',
	    'd','b','.','m','a','r','s','h','a','l','.'};
        private final String typePrefix = new String(typePrefixChars);
    private final String userTypeClass = typePrefix+"UserType";
    private final String setTypeClass = typePrefix+"SetType";
    private final String mapTypeClass = typePrefix+"MapType";
    private final String listTypeClass = typePrefix+"ListType";
    private final String tupleTypeClass = typePrefix+"TupleType";
    private final String frozenTypeClass = typePrefix+"FrozenType";
    private final String reversedTypeClass = typePrefix+"ReversedType";
    private final String asciiTypeClass = typePrefix+"AsciiType";
    private final String longTypeClass = typePrefix+"LongType";
    private final String bytesTypeClass = typePrefix+"BytesType";
    private final String booleanTypeClass = typePrefix+"BooleanType";
    private final String counterColumnTypeClass = typePrefix+"CounterColumnType";
    private final String decimalTypeClass = typePrefix+"DecimalType";
    private final String doubleTypeClass = typePrefix+"DoubleType";
    private final String floatTypeClass = typePrefix+"FloatType";
    private final String inetAddressTypeClass = typePrefix+"InetAddressType";
    private final String int32TypeClass = typePrefix+"Int32Type";
    private final String timestampTypeClass = typePrefix+"TimestampType";
    private final String uuidTypeClass = typePrefix+"UUIDType";
    private final String timeUuidTypeClass = typePrefix+"TimeUUIDType";
    private final String utf8TypeClass = typePrefix+"UTF8Type";
    private final String textTypeClass = typePrefix+"Text";
    private final String integerTypeClass = typePrefix+"IntegerType";
    private final String simpleDateTypeClass = typePrefix+"SimpleDateType";
    private final String timeTypeClass = typePrefix+"TimeType";
    private final String shortTypeClass = typePrefix+"ShortType";
    private final String byteTypeClass = typePrefix+"ByteType";
    private static final String hexDigits = "0123456789abcdef";
    /**
     * Maps "keyspace.typename" to the resolved text "usertype[name](field:type,...)" with nested
     * user types already expanded; stays null unless loadUserTypeDefinitions has run.
     */
    private HashMap<String, String> userTypeDefinitions = null;
    /**
     * Maps "keyspace.table.column" to an index mode such as "keys", "values" or "normal", joined
     * by commas when a column has several indexes; stays null when no index row is returned.
     */
    private HashMap<String, String> indexTargets = null;
    private final int modeNone = 0;
    private final int modeKeys = 1;
    private final int modeValues = 2;
    private final int modeNormal = 3;

	/**
	 * Construct.
	 * 
	 * @param database 
	 * 		Parent database.
	 */
	public CassandraMetadata(MetaDatabase database, CassandraAdapter adapter, 
	        CassandraConnectionOptions connectionConfig) {
		super(database);
		this.options = adapter;
		this.connectionConfig = connectionConfig;
        // Quoting and catalog settings are copied out of the options here and fed to the NameUtil
        // that all name registration below uses.
        this.quoteIdentifiers = connectionConfig.isQuoteIdentifiers();
        this.catalogName = connectionConfig.getCatalogName();
        this.nameMapper = new NameUtil(quoteIdentifiers, catalogName);		
	}

   @Override
    public void updateSchema(Listener l) {
       // The listener must be a CassandraSession; any other listener fails this cast with
       // ClassCastException.
       CassandraSession session = (CassandraSession)l;
       schema = new TypeRegistry(session);
       
       super.updateSchema(l);
        
       // schemaAvailable selects the system_schema tables; the legacy layout uses
       // columnfamily_name, validator and component_index, and carries index options inline, so no
       // separate types or indexes query is needed there.
       if(session.schemaAvailable) {
           selectKeyspacesQuery = 
               "SELECT keyspace_name FROM system_schema.keyspaces";
           selectTablesQuery = 
               "SELECT keyspace_name, table_name, comment FROM  system_schema.tables";   
           selectColumnsQuery = 
               "SELECT keyspace_name, table_name, column_name, type, kind, position FROM system_schema.columns";
           selectTypesQuery = 
               "SELECT keyspace_name, type_name, field_names, field_types FROM system_schema.types";
           selectIndexesQuery =
               "SELECT keyspace_name, table_name, options FROM system_schema.indexes";
       } else {
           selectKeyspacesQuery = 
               "SELECT keyspace_name FROM system.schema_keyspaces"; 
           selectTablesQuery = 
                "SELECT keyspace_name, columnfamily_name, comment FROM system.schema_columnfamilies";
           selectColumnsQuery = 
                "SELECT keyspace_name, columnfamily_name, column_name, validator, type, component_index, index_options "
                + " FROM  system.schema_columns";
           selectTypesQuery = 
                   null; 
           selectIndexesQuery =
               null;
       }
    }

    @Override
	protected void writeExtras(
		XMLStreamWriter xtw) throws XMLStreamException {
		// Declares the prefix-to-namespace binding once on the writer so elements and attributes
		// written under namespacePrefix resolve.
		xtw.writeNamespace(namespacePrefix, namespaceUri);
	}
	
	/**
	 * Get connection options.
	 * 
	 * @return
	 * 		The connection options used to create this data source.
	 */
	public CassandraConnectionOptions getConnectionConfig() {
		return connectionConfig;
	}
	
	@Override
	public int getObjectCount() {
		// Object and field counts both come from the size of the type registry.
		return schema.size();
	}
	
	@Override
	public int getFieldFlags(
		final int ix) {
		return ix+1;
	}

	@Override
	public String getFieldLabel(int index) {  
		return schema.typeAt(index).getTypeName();
	}
	
	@Override
	public int getFieldType(
		final int index) {
		return SqlTypeMap.jdbcType(schema.typeAt(index).getMaxLength());
	}

	@Override
	public Integer getFieldLength(
		final int index) {
		return schema.typeAt(index).getDisplaySize();
	}
	
    @Override
    public Integer getFieldScale(
        final int index) {
        return schema.typeAt(index).getRadix();
    }
    
	@Override
	public String getFieldDefault(
		final int index) {
			return null;
	}

	@Override
	public Boolean isFieldNullable(
		final int index) {
		
		ColumnType colType = schema.typeAt(index);
		
		// Only a type whose max length is 12 and whose sqlType is not 9 reports nullable; every
		// other type reports FALSE.
		if(colType.getMaxLength()==12 && colType.sqlType != 9)
			return Boolean.TRUE;
			
		return Boolean.FALSE;
	}

	@Override
	public Boolean isFieldGenerated(
		final int index) {
        return Boolean.FALSE;
	}
	
    @Override
    public Boolean isFieldUpdateable(
        final int index) {
        
        // For the seven listed codes from getFieldType this returns FALSE; for any other code it
        // returns null rather than a Boolean.
        int t = getFieldType(index);
        
        if (t==-6 || t==5 || t==4 || 
                t==25 || t==8 || t==7 ||
                t==3)
            return Boolean.FALSE;
        
        return null;
    }
	
    @Override
    public String getFieldTypeName(
            final int index) { 
                    
            return schema.typeAt(index).getTypeName();
    }
    
    @Override
    public Integer getFieldPrecision(
            final int index) { 
                return schema.typeAt(index).getMinScale();
    }

    @Override
    public Integer getFieldDisplaySize(
            final int index) {       
                return schema.typeAt(index).getMaxScale();
    } 
    
    @Override
    public Boolean isFieldUnique(
        final int index) {
        
        // Uses the same code list as isFieldUpdateable: FALSE for those seven codes, null
        // otherwise.
        int t = getFieldType(index);
        
        if (t==-6 || t==5 || t==4 || 
                t==25 || t==8 || t==7 ||
                t==3)
            return Boolean.FALSE;
        
        return null;
    }
    
    @Override
    public Integer getFieldRadix(
        final int index) {
        
        int t = getFieldType(index);
        
        // For the same seven codes the radix is SqlTypeMap.jdbcType(10); other codes yield null.
        if (t==-6 || t==5 || t==4 || 
                t==25 || t==8 || t==7 ||
                t==3)
            return SqlTypeMap.jdbcType(10);
        
        return null;
    }
    
    @Override
    public Integer getJdbcType(
        final int index) {
        
        int t = getFieldType(index);
    
        // Codes -4 and 16 are reported as SqlTypeMap.jdbcType(2); every other code defers to the
        // superclass.
        if (t==-4 || t==16)
            return SqlTypeMap.jdbcType(2);
            
        return super.getJdbcType(index);
    }    
       
    @Override
    public Integer getFieldSqlType(
        final int index) {
        return schema.typeAt(index).getPrecision();
    }

    @Override
    public Integer getSqlTypeOf(NativeField query) {
        // The query's display size is used as the position in the registry, not as a size.
        int ix = query.getDisplaySize();
        return schema.typeAt(ix).getDisplaySize();
    }
     
    @Override
    public Integer applyField(NativeField query) {
        // Only the listed precision codes produce a result, derived from the query's scale; every
        // other code returns null.
        switch(query.getPrecisionFromType()) {
        case -5:
        case 3:
        case 4:
        case 8:
        case 92:
        case 93:
            return SqlTypeMap.jdbcType(query.getScale());
        default:
            break;
        }
        return null;
    }
    
    
    @Override
    public int getNativeVersion() {
            return defaultVersion;
    }
    
    @Override
    public String getNativeName() {
        return "KEY";
    }

        
    @Override
    public String getVersionString(){
        return connectionConfig.getDatabaseVersion();
    }
    
    @Override
    public String getCatalogName() {
    	return CassandraAdapter.buildId;
    }
    
    @Override
    public boolean isEnabled() {
		// Always false, independent of the connection options.
		return false;
    }
	
	@Override
	public String getFieldName(
			final int index) {
		// Reads the entry one past index, while getFieldLabel and getFieldTypeName read index
		// itself.
		return schema.typeAt(index+1).getTypeName();
	}
	
	@Override
	public int getFieldCount() {
		return schema.size();
	}

	@Override
	protected MetadataPackage newPackage() {
		// Packages made here pass false as the second argument; in loadObjects that flag is true
		// only for the keyspace whose name matches the connection's keyspace, ignoring case.
		return new CassandraKeyspace(this, false);
	}

	@Override
	public boolean read(String type, InputStream is, String encoding)
			throws DriverException {
		return super.read(type, is, encoding);
	}
	
	@Override
	protected void loadObjects(
		Listener l) {
		
		CassandraSession session = (CassandraSession)l;
		
		// Keyed by mapped keyspace, '.', mapped table; loadObjects fills it with base tables and
		// linkColumns adds child tables for collections.
		HashMap<String, SchemaNode> tables = new HashMap<String, SchemaNode>();
		ArrayList<String> keyspaces = new ArrayList<String>();
		ArrayList<CassandraKeyspace> packages = new ArrayList<CassandraKeyspace>();
		ArrayList<String> objects = new ArrayList<String>();
		ArrayList<String[]> columns = new ArrayList<String[]>();
		// Last accepted column row; a change of keyspace or table against it is what flushes the
		// buffered columns to linkColumns.
		String[] prevRow = null;
        // Count of partition and clustering key rows already placed at the front of columns for
        // the current table; reset with every flush.
        int numberPartitionKeys = 0;
        int numberClusterKeys = 0;
		String currentPKtable = null;
		
		// Compared, ignoring case, with each keyspace name to flag the connection's own keyspace
		// in its package.
		String connectionInfo = session.getConfig().getKeyspaceName();
		
        // Login-timeout checks between queries happen only when the session carries no errors.
        boolean loadAllowed = (session.getErrorsOrNull() == null);

        // One protocol object on the session socket runs the queries in sequence; the key codec
        // decodes the text cells and the value codec the integer key position.
        CassandraProtocol protocol = CassandraProtocol.create(session.socket, null);
		Codec keyCodec = protocol.getKeyCodec();
		Codec valueCodec = protocol.getValueCodec();
        
		if(session.schemaAvailable) {
		    // Both lookups must finish before the column query: resolveTypeName reads
		    // userTypeDefinitions and the column loop reads indexTargets.
		    loadUserTypeDefinitions(session);
	        if ( loadAllowed )
	            session.checkLoginTimeout();
		    loadIndexTargets(session);
	        if ( loadAllowed )
	            session.checkLoginTimeout();
		}
		
		//fetch keyspaces
		int numKeyspaces = protocol.executeQuery(selectKeyspacesQuery, true);
		if ( loadAllowed )
		    session.checkLoginTimeout();
        // Each keyspace row has a single text cell; consumeRow moves to the next row after it is
        // decoded.
        for(int i=0;i < numKeyspaces;i++) {
            String keyspaceName = (String)keyCodec.decode(protocol.channel);
            nameMapper.registerColumn(keyspaceName, null, null);
            keyspaces.add(keyspaceName);
            protocol.consumeRow();
        }
        
        // Fetch table (column family) info
        int numberTables = protocol.executeQuery(selectTablesQuery, true);
        if ( loadAllowed )
            session.checkLoginTimeout();
        String currentKeyspace = "";
        String currentTable = "";
        for(int i=0;i < numberTables;i++) {
            // Keyspaces seen only in the tables result are added too, so they still get a package
            // later.
            String keyspaceName = (String)keyCodec.decode(protocol.channel);
            if(!keyspaces.contains(keyspaceName))
                keyspaces.add(keyspaceName);
            String tableName = (String)keyCodec.decode(protocol.channel);
            String comment = (String)keyCodec.decode(protocol.channel);
            // Tables whose comment is exactly "unused" are never entered in the map, so their
            // columns are skipped later by the table lookup.
            if(!"unused".equals(comment)) {
                nameMapper.registerColumn(keyspaceName, tableName, null);
                String key = nameMapper.mapName(keyspaceName) + '.' 
                    + nameMapper.mapName(keyspaceName, tableName);
                // A second row mapping to the same key keeps the first SchemaNode.
                SchemaNode ptable = tables.get(key);
                if (null == ptable) {
                    ptable = new SchemaNode(keyspaceName, tableName, comment, schema);
                    tables.put(key, ptable);
                }
            }
            protocol.consumeRow();
        }
        
        // Fetch columns info
        int numberColumns;
        boolean newTable;
        // Ends the tables result before the columns query is sent on the same protocol.
        protocol.finishResult();
        currentKeyspace = "";
        currentTable = "";
        newTable = false;
        String columnName;
        
        numberColumns = protocol.executeQuery(selectColumnsQuery, true);
        if ( loadAllowed )
            session.checkLoginTimeout();
        for(int i=0;i < numberColumns;i++) {
            // Row slots: 0 keyspace, 1 table, 2 column, 3 rewritten type, 4 kind, 5 index mode or
            // null, 6 two-digit key position or "" for non-key columns, 7 marker that keeps a
            // collection as one column.
            String row[] = new String[8];
            row[7] = "";
            
            String keyspaceName = row[0] = (String)keyCodec.decode(protocol.channel);
            if(!keyspaces.contains(keyspaceName))
                keyspaces.add(keyspaceName);
            String tableName = row[1] = (String)keyCodec.decode(protocol.channel);
            columnName = row[2] = (String)keyCodec.decode(protocol.channel);
            String baseType = (String)keyCodec.decode(protocol.channel);
            Integer keyPosition;
            // Newer type text such as "list<frozen<tuple<int, text>>>" becomes
            // "list(frozen(tuple(int,text)))", and convertNativeType removes the inner wrapper,
            // giving "list(tuple(int,text))"; resolveTypeName then swaps user type names for their
            // definitions.
            if(session.schemaAvailable) {
                baseType = baseType.replace('<', '(');
                baseType = baseType.replace('>', ')');
                baseType = baseType.replaceAll(" ",  "");
                baseType = baseType.replaceAll("\"",  "");
                baseType = convertNativeType(baseType, row);
                baseType = resolveTypeName(baseType, keyspaceName);
                // An unresolvable type drops the column: the kind and position cells are still
                // decoded to move past the row, and prevRow stays unchanged.
                if(baseType==null) {
                        keyCodec.decode(protocol.channel);
                        valueCodec.decode(protocol.channel);
                        protocol.consumeRow();
                        continue;
                }
                baseType = stripFrozenWrappers(baseType);
                row[3] = baseType;
                String kind = (String)keyCodec.decode(protocol.channel);
                if(kind.equals("clustering"))
                    kind = clusteringKeyKind;
                row[4] = kind;
                keyPosition = (Integer)valueCodec.decode(protocol.channel);
                
                // Use target info loaded from indexes table above, if available
                String target = null;
                // The key matches the one built by loadIndexTargets, so a column with no index
                // gets null in row[5].
                if(indexTargets!=null)
                    target =  indexTargets.get(keyspaceName + "." + tableName + "." + columnName);
                if(target==null)
                    row[5] = null;
                else
                    row[5] = target;
            } else {
                // Legacy types arrive as qualified class names, so they are shortened first and
                // then parsed, which also decodes user type names.
                baseType = normalizeTypeName(baseType);
                baseType = convertNativeType(baseType, row);
                row[3] = baseType;
                row[4] = (String)keyCodec.decode(protocol.channel);
                keyPosition = (Integer)valueCodec.decode(protocol.channel);
                String options = (String)keyCodec.decode(protocol.channel);
                // Legacy index options map to one mode: "index_keys" wins over "index_values", and
                // any other non-null text means "normal".
                if(options==null || options.equals("null"))
                    row[5] = null;
                else {
                    if (options.contains("index_keys")) {
                        row[5] = "keys";
                    } else if (options.contains("index_values")) {
                        row[5] = "values";
                    } else {
                        row[5] = "normal";
                    }
                }
            }
            
            String key = nameMapper.mapName(keyspaceName) + '.' 
                + nameMapper.mapName(keyspaceName, tableName);
            // Columns with no name, or whose table was not registered (for example a table
            // commented "unused"), are consumed without being stored.
            if (columnName == null || columnName.length() == 0 || tables.get(key) == null)
                protocol.consumeRow();
            else {
                // SCHEMA_ALL clears the marker set for an outer frozen wrapper, SCHEMA_NONE forces
                // a marker on every column, and any other format leaves the marker from
                // convertNativeType.
                int schemaFormat = getConnectionConfig().getSchemaFormat();
                if (schemaFormat == CassandraConnectionOptions.SCHEMA_ALL)
                    row[7] = "";
                else if (schemaFormat == CassandraConnectionOptions.SCHEMA_NONE)
                    row[7] = "normalizenone";
                // Flushing on every change of keyspace or table relies on the server returning a
                // table's columns contiguously; rows of one table that came apart would be linked
                // in separate batches.
                if (prevRow!=null && (!keyspaceName.equals(prevRow[0]) || !tableName.equals(prevRow[1]))) {
                    linkColumns(tables, columns);
                    columns.clear();
                    numberPartitionKeys = 0;
                    numberClusterKeys = 0;
                }
                
                // When the keyspace changes, the tables collected for the previous one become its
                // package, and it is removed from keyspaces so it is not added again as empty.
                if(!currentKeyspace.equals(keyspaceName)) {
                        if(!currentKeyspace.equals("")) {
                            CassandraKeyspace mkeyspace = new CassandraKeyspace(this,
                                    currentKeyspace.equalsIgnoreCase(connectionInfo));
                            mkeyspace.loadTables(currentKeyspace, objects, tables, nameMapper);
                            packages.add(mkeyspace);
                            objects.clear();
                            keyspaces.remove(currentKeyspace);
                        }
                    currentKeyspace=keyspaceName;
                    currentTable="";
                }
                // objects gets the table name once, at the first accepted column of each run of
                // rows for that table.
                if(!currentTable.equals(tableName)) {
                    newTable = true;
                }
                currentTable=tableName;
                if(newTable) {  
                    objects.add(tableName);
                    newTable = false;
                }
                
                // Non-key columns go to the end with an empty position; key columns are inserted
                // into the front part of the list, partition keys first, then clustering keys.
                if (!partitionKeyKind.equals(row[4]) && !clusteringKeyKind.equals(row[4])) {
                    // Regular, static and compact value columns are not part of the key.
                    row[6] = "";
                    columns.add(row);
                } else {
                    String pos;
                    // A missing or zero position becomes "00"; padding to two digits makes the
                    // string comparison follow numeric order for positions 0 to 99.
                    if (keyPosition == null || keyPosition == 0) {
                        pos = "00";
                        row[6] = "00";
                    } else {
                        pos = keyPosition.toString();
                        if (pos.length() == 1) pos = '0' + pos;
                        row[6] = pos;
                    }
                    if ( partitionKeyKind.equals(row[4])) {
                        // Sort partition keys by Key position
                        int ix = 0;
                        // Partition keys at positions 1 then 0 arrive as "01" then "00": "01"
                        // compares greater than "00", so the loop stops at 0 and "00" is inserted
                        // before it; equal positions keep arrival order.
                        while (ix < numberPartitionKeys) {
                            String[] r = columns.get(ix);
                            if (0 < r[6].compareTo(pos)) break;
                            ix++;
                        }
                        columns.add(ix, row);
                        numberPartitionKeys ++;
                    } else {
                        // Sort clustering keys after partition keys by Key position
                        int ix = numberPartitionKeys;
                        while (ix < numberPartitionKeys + numberClusterKeys) {
                            String[] r = columns.get(ix);
                            if (0 < r[6].compareTo(pos)) break;
                            ix++;
                        }
                          columns.add(ix, row);
                          numberClusterKeys++;
                    }
                }

                // dt is the text before the first parenthesis or comma, so "map(int,text)" gives
                // "map"; the start index 3 or 4 passed to hasNestedCollection skips the type's own
                // name.
                String dt = baseType.split("[\\(\\),]")[0];
                String key2;
                // Only non-key collections without a marker and without nested collections become
                // child objects named table$column, registered with the same names linkColumns
                // later gives their columns.
                if (row[7].isEmpty() && row[6].isEmpty() && "map".equals(dt) && ! hasNestedCollection(baseType, 3)) {
                    objects.add(key2 = tableName + '$' + columnName);
                    nameMapper.registerColumn(keyspaceName, key2, tableName + '_' + columnName, null);
                    nameMapper.registerColumn(keyspaceName, key2, tableName + '_' + columnName, keyColumnName);
                    nameMapper.registerColumn(keyspaceName, key2, tableName + '_' + columnName, valueColumnName);
                } else if (row[7].isEmpty() && row[6].isEmpty() && "list".equals(dt) && ! hasNestedCollection(baseType, 4)) {                
                    objects.add(key2 = tableName + '$' + columnName);
                    nameMapper.registerColumn(keyspaceName, key2, tableName + '_' + columnName, null);
                    nameMapper.registerColumn(keyspaceName, key2, tableName + '_' + columnName, columnName);
                    nameMapper.registerColumn(keyspaceName, key2, tableName + '_' + columnName, currentListIndexColumn);
                } else if (row[7].isEmpty() && row[6].isEmpty() && "set".equals(dt) && ! hasNestedCollection(baseType, 3)) {
                    objects.add(key2 = tableName + '$' + columnName);
                    nameMapper.registerColumn(keyspaceName, key2, tableName + '_' + columnName, null);
                    nameMapper.registerColumn(keyspaceName, key2, tableName + '_' + columnName, columnName);
                } else if ("tuple".equals(dt) || dt.startsWith("usertype[")) {
                    // Nothing.  Don't register the column or the separate sub-fields
                } else if(! hasNestedCollection(baseType, 3))
                    nameMapper.registerColumn(keyspaceName, tableName, columnName);
                // Set only for accepted rows, so skipped rows never trigger a flush.
                prevRow = row;
                protocol.consumeRow();
            }
        }
        
        // Link last table's column cache to last schema node
        linkColumns(tables, columns);

        protocol.finishResult();
        
        // The keyspace still being collected when the loop ends gets its package here.
        CassandraKeyspace mkeyspace = new CassandraKeyspace(this,
        	currentKeyspace.equalsIgnoreCase(connectionInfo));
        mkeyspace.loadTables(currentKeyspace, objects, tables, nameMapper);
        keyspaces.remove(currentKeyspace);
        packages.add(mkeyspace);
        
        // Now add the keyspaces that have no tables
        
        for (String name : keyspaces) {
        	mkeyspace = new CassandraKeyspace(this, name.equalsIgnoreCase(connectionInfo));
            mkeyspace.loadTables(name, reservedNames, tables, nameMapper);
            packages.add(mkeyspace);
        }
        setPackages(packages);
	}
	
	/**
	 * Receives one table's rows, already ordered with partition keys, clustering keys, then other
	 * columns, and adds each row to that table's SchemaNode, creating child tables for
	 * collections.
	 */
	private final void linkColumns(HashMap<String, SchemaNode> tables, ArrayList<String[]> columns) {
	    if (columns.isEmpty()) return;
	    // All rows share the first row's keyspace and table, so the node is looked up once; if it
	    // is absent, no row is added.
	    SchemaNode currentTable = tables.get(nameMapper.mapName(columns.get(0)[0]) + '.' + nameMapper.mapName(columns.get(0)[0], columns.get(0)[1]));
        for (String[] row : columns) {
            if (null != currentTable) {
                String keyspaceName=row[0], tableName=row[1], columnName=row[2];
                String colTypeF = row[3], keyPosS=row[6];
                String colType = row[3];
                // Splitting on parentheses and commas flattens the type: "map(int,text)" gives
                // ["map","int","text"], so args[1] and args[2] are the map's key and value types.
                String[] args = colType.split("[\\(\\),]");
                String dt = args[0]; 
                int i = dt.lastIndexOf('.');
                if (-1 != i) dt = dt.substring(i+1);
                // check for collection types with nested collections
                if ( hasNestedCollection(colType, dt.length())) {
                    boolean isPartitionKey = row[4].equals(partitionKeyKind);
                    boolean isKeyColumn = isPartitionKey || row[4].equals(clusteringKeyKind);
                    nameMapper.registerColumn(keyspaceName, tableName, columnName);
                    currentTable.addColumnWithSource(columnName, colTypeF, row[5] != null, isKeyColumn, isPartitionKey, columnName, false);
                } else if (row[7].isEmpty() && keyPosS.isEmpty() && "map".equals(dt)) {
                    String key2 = tableName + '$' + columnName;
                    final String mapName = nameMapper.mapName(keyspaceName, key2);
                    SchemaNode mtable = new SchemaNode(currentTable, mapName, columnName, SchemaNode.KIND_MAP, schema);
                    for (SchemaNode.Column col: currentTable.columns) {
                        if (!col.repeated) break;
                        nameMapper.registerColumn(keyspaceName, key2, tableName + '_' + col.name);
                        mtable.addCopiedColumn(tableName + '_' + col.name, col);
                    }
                    // Added to the shared map so the child table can be found under the same
                    // mapped-name key format as base tables.
                    tables.put(nameMapper.mapName(keyspaceName) + '.' + mapName, mtable);
                    boolean isKey = false, isValue = false;
                    // Index flags come from row[5]: "keys" marks the key column and "values" the
                    // value column; the merged form "keys,values" sets both.
                    if (row[5] != null) {
                        isKey =row[5].contains("keys");
                        isValue =row[5].contains("values");
                    }
                    mtable.addNonNullColumn(keyColumnName, args[1], isKey, true, false, columnName + mapKeySuffix);
                    mtable.addNonNullColumn(valueColumnName, args[2], isValue, false, false, columnName + mapValueSuffix);
                } else if (row[7].isEmpty() && keyPosS.isEmpty() && "list".equals(dt)) {
                    String key2 = tableName + '$' + columnName;
                    final String listName = nameMapper.mapName(keyspaceName, key2);
                    SchemaNode ltable = new SchemaNode(currentTable, listName, columnName, SchemaNode.KIND_LIST, schema);
                    for (SchemaNode.Column col: currentTable.columns) {
                        if (!col.repeated) break;
                        nameMapper.registerColumn(keyspaceName, key2, tableName + '_' + col.name);
                        ltable.addCopiedColumn(tableName + '_' + col.name, col);
                    }
                    tables.put(nameMapper.mapName(keyspaceName) + '.' + listName, ltable);
                    ltable.addNonNullColumn(columnName, args[1], row[5]!=null, true, false, columnName + listSuffix);
                    ltable.addNonNullColumn(currentListIndexColumn, "int", false, true, false, currentListIndexColumn + listIdSuffix);
                } else if (row[7].isEmpty() && keyPosS.isEmpty() && "set".equals(dt)) {
                    String key2 = tableName + '$' + columnName;
                    final String setName = nameMapper.mapName(keyspaceName, key2);
                    SchemaNode stable = new SchemaNode(currentTable, setName, columnName, SchemaNode.KIND_SET, schema);
                    for (SchemaNode.Column col: currentTable.columns) {
                        if (!col.repeated) break;
                        nameMapper.registerColumn(keyspaceName, key2, tableName + '_' + col.name);
                        stable.addCopiedColumn(tableName + '_' + col.name, col);
                    }
                    tables.put(nameMapper.mapName(keyspaceName) + '.' + setName, stable);
                    stable.addNonNullColumn(columnName, args[1], row[5]!=null, true, false, columnName + setSuffix);
                } else if (keyPosS.isEmpty() && "tuple".equals(dt)) {
                    boolean isPartitionKey = row[4].equals(partitionKeyKind);
                    boolean isKeyColumn = isPartitionKey || row[4].equals(clusteringKeyKind);
                    for (int i1 = 1; i1 < args.length; i1 ++) {
                        nameMapper.registerColumn(keyspaceName, tableName, columnName + '_' + i1);
                        currentTable.addSizedColumn(columnName + '_' + i1, args[i1], row[5] != null, isKeyColumn, isPartitionKey, columnName, i1, args.length-1);
                    }
                } else if (dt.startsWith("usertype[")){
                    boolean isPartitionKey = row[4].equals(partitionKeyKind);
                    boolean isKeyColumn = isPartitionKey || row[4].equals(clusteringKeyKind);
                    for (int i1 = 1; i1 < args.length; i1 ++) {
                        String attr = args[i1];
                        int i2 = attr.indexOf(':');
                        if (0 <= i2) {
                            String attrName = attr.substring(0, i2);
                            nameMapper.registerColumn(keyspaceName, tableName, columnName + '_' + attrName);
                            currentTable.addNamedColumn(columnName + '_' + attrName, attr.substring(i2+1), row[5] != null, isKeyColumn, isPartitionKey, attrName, columnName);
                        }
                    }
                } else {
                    boolean isPartitionKey = row[4].equals(partitionKeyKind);
                    boolean isKeyColumn = isPartitionKey || row[4].equals(clusteringKeyKind);
                    // Reached by key columns and marked collections; starting at 0, any collection
                    // head counts, so a frozen map key is kept whole with its frozen flag.
                    if (hasNestedCollection(colType, 0)) {
                        boolean isFrozen = !row[7].isEmpty();
                        currentTable.addColumnWithSource(columnName, colType, row[5] != null, isKeyColumn, isPartitionKey, columnName, isFrozen);
                    } else
                        currentTable.addColumn(columnName, dt, row[5] != null, isKeyColumn, isPartitionKey, columnName);
                }
            }
        }
	}
	
	/**
	 * Rewrites every qualified class name to its short type name, so
	 * "<prefix>MapType(<prefix>Int32Type,<prefix>UTF8Type)" becomes "map(int,varchar)"; UTF8Type
	 * and Text both become varchar.
	 */
	private final String normalizeTypeName(String origType) {

	    //get rid of package path
        
        StringBuilder sb = new StringBuilder(origType); 
    
        replaceAllOccurrences(sb, userTypeClass, "usertype");
        replaceAllOccurrences(sb, setTypeClass, "set");
        replaceAllOccurrences(sb, mapTypeClass, "map");
        replaceAllOccurrences(sb, listTypeClass, "list");
        replaceAllOccurrences(sb, tupleTypeClass, "tuple");
        replaceAllOccurrences(sb, frozenTypeClass, "frozen");
        replaceAllOccurrences(sb, reversedTypeClass, "reversed");
        replaceAllOccurrences(sb, asciiTypeClass, "ascii");
        replaceAllOccurrences(sb, longTypeClass, "bigint");
        replaceAllOccurrences(sb, bytesTypeClass, "blob");
        replaceAllOccurrences(sb, booleanTypeClass, "boolean");
        replaceAllOccurrences(sb, counterColumnTypeClass, "counter");
        replaceAllOccurrences(sb, decimalTypeClass, "decimal");
        replaceAllOccurrences(sb, doubleTypeClass, "double");
        replaceAllOccurrences(sb, floatTypeClass, "float");
        replaceAllOccurrences(sb, inetAddressTypeClass, "INET");
        replaceAllOccurrences(sb, int32TypeClass, "int");
        replaceAllOccurrences(sb, timestampTypeClass, "timestamp");
        replaceAllOccurrences(sb, uuidTypeClass, "uuid");
        replaceAllOccurrences(sb, timeUuidTypeClass, "timeuuid");
        replaceAllOccurrences(sb, utf8TypeClass, "varchar");
        replaceAllOccurrences(sb, textTypeClass, "varchar");
        replaceAllOccurrences(sb, integerTypeClass, "varint");
        replaceAllOccurrences(sb, simpleDateTypeClass, "date");
        replaceAllOccurrences(sb, timeTypeClass, "time");
        replaceAllOccurrences(sb, shortTypeClass, "smallint");
        replaceAllOccurrences(sb, byteTypeClass, "tinyint");
        return sb.toString();
	}

    /**
     * Replaces from the last occurrence backwards; new_ must not contain old, or the backward
     * search finds the inserted text again and never ends.
     */
    public static void replaceAllOccurrences(StringBuilder sb, String old, String new_) {
        int ix = sb.lastIndexOf(old);
        while(ix != -1) {
            sb.replace(ix, ix+old.length(), new_);
            ix = sb.lastIndexOf(old, ix+new_.length());
        }
    }

    
    /**
     * Only a type with arguments is rewritten: the leading keyword picks the parser and the
     * keyword length it starts from, and the cursor's rewritten text is returned.
     */
    private final String convertNativeType(String type, String[] row) {

        final TypeCursor cursor;

        if ( -1 != type.indexOf('(')) {
            if (type.startsWith("usertype(")) {
                cursor = new TypeCursor(type, 0, 8);
                parseUserType(cursor);
            } else if (type.startsWith("set(") || type.startsWith("map(") ){
                cursor = new TypeCursor(type, 0, 3);
                parseTypeArguments(cursor);
            } else if (type.startsWith("list(")) {
                cursor = new TypeCursor(type, 0, 4);
                parseTypeArguments(cursor);
            } else if (type.startsWith("tuple(")) {
                cursor = new TypeCursor(type, 0, 5);
                parseTypeArguments(cursor);
            } else if (type.startsWith("frozen(")) {
                // Only an outer frozen wrapper sets the marker; wrappers nested inside other types
                // are removed without marking.
                row[7]="normalizenonfrozen";
                cursor = new TypeCursor(type, 0, 6);
                parseFrozenType(cursor);
            } else if (type.startsWith("reversed(")) {
                cursor = new TypeCursor(type, 0, 8);
                parseFrozenType(cursor);
            } else
                cursor = null;
            if (cursor != null) type = cursor.text;
        }
        return type; 
    }

    /**
     * Rewrites the legacy form "usertype(ks,<hex name>,<hex field>:int,...)" into
     * "usertype[<name>](<field>:int,...)", dropping the first argument and decoding the type and
     * field names.
     */
    final void parseUserType(final TypeCursor cursor)  {
        cursor.position += cursor.length + 1;
        
        String text = cursor.text;
        // ix1 and ix2 bracket the second argument, the encoded type name, between the first two
        // commas after the opening parenthesis.
        int ix1 = text.indexOf(',', cursor.position) + 1;
        int ix2 = text.indexOf(',', ix1);
        String tname = hexDecode(cursor.text.substring(ix1, ix2));
        cursor.text = text.substring(0, cursor.position-1)
                +'[' + tname + "]("+text.substring(ix2+1);
        // After the rebuild, position lands on the '(' that follows the closing ']'.
        cursor.position += tname.length() + 1;
        
        do {
            cursor.position ++;
            int ix = cursor.position;
            // Nested parsers and the field-name replacement rewrite cursor.text, so the local copy
            // is refreshed on every pass.
            text = cursor.text; //reloaded text with each iteration for multiple user-defined type replacements
            
            // The field name runs up to the next colon; replaceFirst swaps its first occurrence
            // for the decoded name and ix moves past the colon to the field type.
            ix1 = cursor.text.indexOf(':', cursor.position);
            String cname = cursor.text.substring(cursor.position, ix1);
            String hcname = hexDecode(cname);
            text = cursor.text = cursor.text.replaceFirst(cname, hcname);
            ix += hcname.length() + 1;
            cursor.position = ix;
            if (text.startsWith("map(", ix) || text.startsWith("set(", ix)) {
                cursor.length =3;
                parseTypeArguments(cursor);
            } else if (text.startsWith("list(", ix)) {
                cursor.length = 4;
                parseTypeArguments(cursor);
            } else if (text.startsWith("tuple(", ix)) {
                cursor.length = 5;
                parseTypeArguments(cursor);
            } else if (text.startsWith("frozen(", ix)) {
                cursor.length = 6;
                parseFrozenType(cursor);
            } else if (text.startsWith("reversed(", ix)) {
                cursor.length = 8;
                parseFrozenType(cursor);
            } else if (text.startsWith("usertype(", ix)) {
                cursor.length = 8;
                parseUserType(cursor);
            } else {
                // A simple field type is skipped; skipIdentifier gives the index where its name
                // ends.
                cursor.position = skipIdentifier(text, ix);
            }
        } while (cursor.text.charAt(cursor.position) == ',');
        cursor.position ++;
    }
    
    /**
     * Steps over each argument and leaves position just past the closing parenthesis; for
     * "map(int,list(text))" the inner list returns at index 18, the outer loop sees ')' and ends
     * at 19.
     */
    final void parseTypeArguments(final TypeCursor cursor) {
        cursor.position += cursor.length;
        do {
            cursor.position ++;
            int ix = cursor.position;
            // The loop condition reads cursor.text, not this copy, because a nested frozen or user
            // type parse may have rewritten the string.
            final String text = cursor.text;
            if (text.startsWith("map(", ix) || text.startsWith("set(", ix)) {
                cursor.length = 3;
                parseTypeArguments(cursor);
            } else if (text.startsWith("list(", ix)) {
                cursor.length = 4;
                parseTypeArguments(cursor);
            } else if (text.startsWith("tuple(", ix)) {
                cursor.length = 5;
                parseTypeArguments(cursor);
            } else if (text.startsWith("frozen(", ix)) {
                cursor.length = 6;
                parseFrozenType(cursor);
            } else if (text.startsWith("reversed(", ix)) {
                cursor.length = 8;
                parseFrozenType(cursor);
            } else if (text.startsWith("usertype(", ix)) {
                cursor.length = 8;
                parseUserType(cursor);
            } else
                cursor.position = skipIdentifier(text, ix);
        } while (cursor.text.charAt(cursor.position) == ',');
        cursor.position ++;
    }

    /**
     * Removes a wrapper keyword and its parentheses in place: "frozen(list(int))" becomes
     * "list(int))" after the prefix cut, the inner type is parsed to index 9, and that extra ')'
     * is deleted.
     */
    final void parseFrozenType(final TypeCursor cursor) {
         final String text = cursor.text;
         final int ix = cursor.position;
         // Adding one makes the cut cover the '(' as well as the keyword.
         cursor.length += 1;
         final String str = text.substring(0, ix) + text.substring(ix + cursor.length);
         cursor.text = str;
         if (str.startsWith("map(", ix) || str.startsWith("set(", ix)) {
             cursor.length = 3;
             parseTypeArguments(cursor);
         } else if (str.startsWith("list(", ix)) {
             cursor.length = 4;
             parseTypeArguments(cursor);
         } else if (str.startsWith("tuple(", ix)) {
             cursor.length = 5;
             parseTypeArguments(cursor);
         } else if (str.startsWith("frozen(", ix)) {
             cursor.length = 6;
             parseFrozenType(cursor);
         } else if (str.startsWith("reversed(", ix)) {
             cursor.length = 8;
             parseFrozenType(cursor);
         } else if (str.startsWith("usertype(", ix)) {
             cursor.length = 8;
             parseUserType(cursor);
         } else
             cursor.position = skipIdentifier(str, cursor.position);
         // drop the wrapper's closing parenthesis at cursor.position
         cursor.text = cursor.text.substring(0, cursor.position) + cursor.text.substring(cursor.position+1);
     }
     
    /**
     * Each pair of characters becomes one char with value 16 times the first digit plus the
     * second; the input must have even length and lowercase digits, or charAt throws or indexOf
     * returns -1.
     */
    static String hexDecode(String hex) {
        final int len = hex.length();
        final StringBuilder decoded = new StringBuilder(len);
        for (int i = 0; i < len; i += 2) {
            decoded.append((char)(("0123456789abcdef".indexOf(hex.charAt(i)) << 4)
                    | "0123456789abcdef".indexOf(hex.charAt(i + 1))));
        }
        return decoded.toString();
    }

    /**
     * Utility function for parsing type definitions during schema parsing.
     * 
     * @param s
     *            String to split.
     * @return Array of strings representing a list of top-level types within
     *         parenthesis.
     * 
     */
    final String[] splitTopLevelArgs(String s) {
        // Splits only on commas at depth 0: "int,map(text,int),text" gives ["int",
        // "map(text,int)", "text"], and an empty string gives one empty chunk.
        final ArrayList<String> chunks = new ArrayList<String>();
        final int len = s.length();
        int level = 0;
        int start = 0;
        int i = 0;
        while (i < len) {
            final char c = s.charAt(i++);
            if (c == ',') {
                if (level == 0) {
                    chunks.add(s.substring(start, i-1));
                    start = i;
                }
            } else if (c == '(')
                level ++;
            else if (c == ')')
                level --;
        }
        chunks.add(s.substring(start, i));
        final String[] arr = new String[chunks.size()];
        return  chunks.subList(0, arr.length).toArray(arr);
    }
    
    /**
     * Parse the native definition of user defined types from the system table
     * for later use in attribution of columns.
     */
    private final void loadUserTypeDefinitions(CassandraSession session) {
        
        // Uses its own protocol object on the session socket, ahead of the keyspace query in
        // loadObjects.
        final CassandraProtocol protocol = CassandraProtocol.create(session.socket, null);
        final Codec keyCodec = protocol.getKeyCodec();
        final Codec scalarCodec = schema.lookup("list");

        // Register the list(text) type with the codec.

        scalarCodec.parseTypes("list(text)", 4);

        final int numberTypes = protocol.executeQuery(selectTypesQuery, true);
        final ArrayList<String[]> rawDefs = new ArrayList<String[]>();

        for (int i=0;i < numberTypes;i++) {
            final String[] row = new String[4];
            row[0] = (String) keyCodec.decode(protocol.channel);
            row[1] = (String) keyCodec.decode(protocol.channel);

            // The first and last characters of the formatted list are dropped and quotes and
            // spaces removed, leaving comma-separated field names.
            String fnames = scalarCodec.formatValue(protocol.channel);
            row[2] = fnames.substring(1, fnames.length() - 1).replaceAll("'", "").replaceAll(" ", "");
            String ftypes = scalarCodec.formatValue(protocol.channel);
            // Types get the same trimming plus angle brackets turned into parentheses and frozen
            // wrappers removed, matching what resolveTypeName expects.
            row[3] = stripFrozenWrappers(ftypes.substring(1, ftypes.length() - 1).
                    replaceAll("'", "").replaceAll(" ", "").replace('<', '(').replace('>', ')'));
            rawDefs.add(row);
            protocol.consumeRow();
        }

        // Must exist before the loop, because resolveTypeName reads this map while definitions are
        // being resolved.
        userTypeDefinitions = new HashMap<String, String>();
        StringBuffer sb = new StringBuffer();

        // User types may refer to other user types that are not yet resolved. A failed definition
        // is moved to the back of the queue and tried again after the others. Once every
        // definition left has failed in turn, none of them can resolve and they are dropped.
        int failures = 0;
        // failures counts consecutive misses and resets on each success: with A referring to B,
        // [A,B] fails A and moves it back, B resolves, then A resolves with B's definition
        // inlined.
        while (rawDefs.size() > failures) {
            final String row[] = rawDefs.get(0);
            sb.setLength(0);
            sb.append("usertype[");
            sb.append(row[1]);
            sb.append("](");
            String[] fnames = row[2].split(",");
            // Types are split at top level so a field type like "map(text,int)" stays one entry
            // paired with its field name.
            final String[] ftypes = splitTopLevelArgs(row[3]);
            boolean fail = false;
            for (int i = 0; i < ftypes.length; i++) {
                String fname = fnames[i];
                String ftype = resolveTypeName(ftypes[i], row[0]);
                if (ftype == null) {
                    fail = true;
                    break;
                }
                if (i != 0)
                    sb.append(',');
                sb.append(fname);
                sb.append(':');
                sb.append(ftype);
            }
            if (fail) {
                rawDefs.add(rawDefs.remove(0));
                failures++;
            } else {
                failures = 0;
                sb.append(')');
                userTypeDefinitions.put(row[0] + "." + row[1], sb.toString());
                rawDefs.remove(0);
            }
        }
    }

    /**
     * Fills indexTargets from the indexes table; the key uses raw keyspace, table and target
     * names, matching the lookup in loadObjects.
     */
    private final void loadIndexTargets(CassandraSession session) {
        final CassandraProtocol protocol = CassandraProtocol.create(session.socket, null);
        final int numberIndexes = protocol.executeQuery(selectIndexesQuery, true);

        final Codec keyCodec = protocol.getKeyCodec();
        // Prepares the map codec so each options cell can be formatted as text and searched for
        // the target entry.
        final Codec scalarCodec = schema.lookup("map");

        // Register the map(text,text) type with the codec.
        scalarCodec.parseTypes("map(text,text)", 3);
        
        String targetMarker = "'target': '";
        
        if (numberIndexes > 0) {
            indexTargets = new HashMap<String, String>();

            for (int i=0;i < numberIndexes;i++) {
                String keyspace = (String) keyCodec.decode(protocol.channel);
                String table = (String) keyCodec.decode(protocol.channel);
                String options = scalarCodec.formatValue(protocol.channel);
                // For options ending "'target': 'keys(tags)'}", baseTarget is "keys(tags)'}" and
                // the substring leaves "tags"; a plain "'target': 'email'}" leaves "email" after
                // dropping two characters.
                int ix1 = options.indexOf(targetMarker);
                
                if(ix1 != -1) {
                    final String target;
                    final String mode;
                    final String baseTarget = options.substring(ix1+targetMarker.length());
                    if(baseTarget.startsWith("keys(")) {
                        mode = "keys";
                        target = baseTarget.substring("keys(".length(), baseTarget.length()-3);
                    } else if(baseTarget.startsWith("values(")) {
                        mode = "values";
                        target = baseTarget.substring("values(".length(), baseTarget.length()-3);
                    } else {    
                        mode = "normal";
                        target = baseTarget.substring(0, baseTarget.length()-2);
                    }
                    final String key = keyspace + "." + table + "." + target;
                    // A second index on the same column appends its mode, giving for example
                    // "keys,values".
                    String oldMode = indexTargets.get(key);
                    if(oldMode==null)
                        indexTargets.put(key, mode);
                    else {
                        final String newMode = oldMode + "," + mode;
                        indexTargets.put(key, newMode);
                    }
                }
                protocol.consumeRow();
            }
        }
        // Finishes the result so the caller can run the next query on the same socket.
        protocol.finishResult();
    }

    /**
     * Reused across resolveTypeName calls and cleared at the start of each, so the method is not
     * reentrant.
     */
    private StringBuffer scratchBuffer = null;

    /**
     * Copies punctuation as is and replaces each identifier with itself when the registry knows
     * the type, or with the user type definition from defaultKeyspace; null means some name could
     * not be resolved.
     */
    private final String resolveTypeName(String baseType, String defaultKeyspace) {
        if(scratchBuffer==null)
            scratchBuffer = new StringBuffer();
        else
            scratchBuffer.setLength(0);
        int i = 0;
        final int len = baseType.length();
        
        while(i < len) {
            char c = baseType.charAt(i);
            // Parentheses, commas and other non-identifier characters are copied unchanged.
            if (!Character.isLetterOrDigit(c) && c != '_') {
                scratchBuffer.append(c);
                i++;
            } else {
                int ix1 = skipIdentifier(baseType, i);
                final String tname = baseType.substring(i, ix1);
                // A "frozen" word, in any case, is dropped while its parentheses are still copied
                // as punctuation.
                if (tname.equalsIgnoreCase("frozen")) {
                    i += 6;
                    continue;
                } 
                String tref = tname;
                // Known type names win over user type names; only when both lookups fail is the
                // name unresolvable.
                if (schema.getType(tref) == null &&
                        (tref = userTypeDefinitions.get(defaultKeyspace + "." + tname)) == null) {
                    // A type naming "empty" resolves the whole string to the text "null",
                    // discarding anything already built.
                    if(tname.equals("empty"))
                        return "null";
                    return null;
                }
                scratchBuffer.append(tref);
                i = ix1;
            }
        }
        return scratchBuffer.toString();
    }

    /**
     * Delete frozen(...) type decorators from the "columns" table definition.
     * 
     * @param ptype 
     *            Native type definition string read from the server.
     * @return
     *            Simplified string with frozen wrappers removed.
     */
    private static String stripFrozenWrappers(String ptype) {
        // Works from the last "frozen(" backwards, so "map(text,frozen(list(int)))" becomes
        // "map(text,list(int))"; unbalanced parentheses make charAt run past the end and throw.
        int ix1 = ptype.lastIndexOf("frozen(");
        if (ix1 == -1)
            return ptype;
        StringBuilder sb = new StringBuilder(ptype);
        while(ix1 != -1) {
            int level = 1;
            int ix = ix1 + 7;
            while (true) {
                char c = sb.charAt(ix);
                if (c == ')') {
                    level --;
                    if (level == 0) break;
                } else if (c == '(')
                    level ++;
                ix++;
            }
            // The closing parenthesis is deleted before the prefix so the index ix1 of the prefix
            // is still valid.
            sb.deleteCharAt(ix);
            sb.delete(ix1, ix1+7);
            ix1 = sb.lastIndexOf("frozen(");
        }
        return sb.toString();
    }

    /**
     * Recognize collection types that are nested within one of the major
     * collection types.
     * 
     * @param type Data type name.
     * @param startAt Index in name to start search.
     * @return True if nested collection is present.
     */
    private final boolean hasNestedCollection(String type, int startAt) {
        // The region starts at startAt with opaque bounds, so the lookbehind cannot see earlier
        // characters; "map(int,list(text))" from 3 finds "list(", while "udt_list(" never matches
        // because '_' is a word character.
        return NESTED_TYPE.matcher(type).region(startAt, type.length()).find();
    }

    /** A collection, tuple or user type name as a whole word, followed by its arguments. */
    private static final java.util.regex.Pattern NESTED_TYPE =
        java.util.regex.Pattern.compile("(?<![\\w])(tuple|usertype|map|set|list)[(\\[]");
    
    /**
     * Shared parse state: text is rewritten in place, position marks the current character, and
     * length holds the keyword length the next parse method skips.
     */
    class TypeCursor {
        String text;
        int position;
        int length;
        int mark;
        
        TypeCursor(String text, int position, int length) {
            this.text=text;
            this.position=position;
            this.length=length;
        }
    }
}
