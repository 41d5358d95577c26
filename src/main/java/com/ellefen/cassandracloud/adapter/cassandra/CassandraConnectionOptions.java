/*
 * Parses a connection string into adapter options, adding a protocol version, a database version
 * and a schema format that must be one of three words. The constructor runs parseOptions, then
 * freezes the base option text plus the normalized schema format into optionString. getDisplayName
 * and buildConnectionString append version keys onto that fixed text, while computeDisplayName
 * returns it bare. The key table is filled once at class load, before any instance is built.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.AdapterOptions;
import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.sql.DriverException;

import java.util.HashMap;

public class CassandraConnectionOptions extends AdapterOptions
{
    private static String revision = "$Revision$";

    static final String protocolVersionKey="protocolversion";
    static final String databaseVersionKey="databaseversion";

    private String optionString;

    private String protocolVersion;
    String databaseVersion;
    private int schemaFormat;

    public static final String SCHEMA_FORMAT_KEY="schemaformat";
    public static final String NORMALIZE_ALL_KEY="normalizeall";
    public static final String NORMALIZE_NON_FROZEN_KEY="normalizenonfrozen";
    public static final String NORMALIZE_NONE_KEY="normalizenone";
    public static final String NORMALIZE_ALL_ALIAS_KEY="normalizeall";
    /**
     * Values held in schemaFormat; parseOptions only ever sets one of these three, and any other
     * input text throws instead.
     */
    public static final int SCHEMA_ALL=0;
    public static final int SCHEMA_NON_FROZEN=3;
    public static final int SCHEMA_NONE=4;

    /**
     * Shared by every instance and handed to the parent constructor; the static block registers
     * the parent's keys and then flags the three keys this class reads.
     */
    static HashMap<String,String> knownProperties = new HashMap<String,String>();
    static {

        registerKeys(knownProperties);

        setFlag(knownProperties,protocolVersionKey);
        setFlag(knownProperties,databaseVersionKey);
        setFlag(knownProperties,SCHEMA_FORMAT_KEY);
    }

    protected CassandraConnectionOptions(String cs, ErrorFactory ef) throws DriverException {
        super(knownProperties,cs,ef);

        this.defaultUppercase = false;
        this.defaultIdentifierCase = "lower";

        parseOptions();

        StringBuilder sb = new StringBuilder();
        appendOptions(sb);
        
        // The schema format is always written, even when the input left it out; for example
        // schemaformat=NormalizeNone is lower-cased to normalizenone, stored as SCHEMA_NONE and
        // written back as schemaformat=normalizenone;.
        sb.append(SCHEMA_FORMAT_KEY).append('=');
        switch (schemaFormat) {
		case SCHEMA_NONE:
		    sb.append(NORMALIZE_NONE_KEY);
		    break;
		case SCHEMA_NON_FROZEN:
		    sb.append(NORMALIZE_NON_FROZEN_KEY);
		    break;
		default:
			sb.append(NORMALIZE_ALL_KEY);		
			break;
        }
        sb.append(';');
        
        optionString = sb.toString();

    }
    @Override
    protected void parseOptions() throws DriverException{

        super.parseOptions();

        protocolVersion = getString(protocolVersionKey,(String)null);
        databaseVersion = getString(databaseVersionKey,(String)null);

        // A missing key defaults to normalizeall and matching ignores case; any other text raises
        // invalidValue, so the constructor fails.
        String sf = getString(SCHEMA_FORMAT_KEY,NORMALIZE_ALL_KEY).toLowerCase();
        if(NORMALIZE_ALL_KEY.equals(sf)) {
            schemaFormat = SCHEMA_ALL;
        } else if(NORMALIZE_NON_FROZEN_KEY.equals(sf)) {
            schemaFormat = SCHEMA_NON_FROZEN;
        } else if(NORMALIZE_NONE_KEY.equals(sf)) {
            schemaFormat = SCHEMA_NONE;
        } else {
            throw errorFactory.invalidValue(SCHEMA_FORMAT_KEY);
        }
    }

    @Override
    protected void appendOptions( StringBuilder sb )
    {
        super.appendOptions(sb);
    }

    @Override
    public String computeDisplayName() {

        return optionString;
    }

    @Override
    public String getDisplayName() {

        // Version keys are added only when set, after the fixed text: a protocol version of 4
        // alone gives optionString followed by protocolversion=4;.
        StringBuilder sb = new StringBuilder(optionString);

        if(protocolVersion != null) {
            sb.append(protocolVersionKey).append("=").append(protocolVersion).append(";");
        }

        if(databaseVersion != null) {
            sb.append(databaseVersionKey).append("=").append(databaseVersion).append(";");
        }

        return sb.toString();
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }
    
    public int getSchemaFormat() {
        return schemaFormat;
    } 

    /**
     * Native names are kept as they are unless identifiers are upper-cased.
     */
    public boolean isQuoteIdentifiers() {
        return !getUppercaseIdentifiers();
    }

    public String getCatalogName() {
        return CassandraAdapter.ADAPTER_NAME;
    }

    public String buildConnectionString( String pversion, String dversion )
    {
        // Same layout as getDisplayName but with the caller's versions in place of the parsed
        // ones; a null argument leaves its key out.
        StringBuilder sb = new StringBuilder(optionString);

        if(pversion != null) {
            sb.append(protocolVersionKey).append("=").append(pversion).append(";");
        }

        if(dversion != null) {
            sb.append(databaseVersionKey).append("=").append(dversion).append(";");
        }

        return sb.toString();
    }

}
