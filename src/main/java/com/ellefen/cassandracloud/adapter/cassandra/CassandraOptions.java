/*
 * Turns a connect option string into typed Cassandra connection settings. The static block
 * registers each recognised option name in OPTION_NAMES, which the constructor hands to
 * BaseOptions. parseOptions then reads each option through getString, getInt or getBoolean with a
 * default, and rejects bad numeric values, mostly through the error factory. Once parsing
 * finishes, the constructor builds the server address string that getUrl returns, so
 * nodeInCluster, serverName and portNumber must be parsed before that. Certificate validation is
 * kept as raw text and turned into a Boolean on first request, and some TLS and keyspace settings
 * can be overridden afterwards through setters.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.BaseOptions;
import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.jdbc.cassandrabase.DriverInfo;

import java.util.HashMap;

/**
 * Parses and checks the Cassandra connect options. It also builds the server address string that
 * getUrl returns.
 */
public class CassandraOptions extends BaseOptions implements ConnectionOptions {
    static private String revision = "$Revision$";
    public static final String PROVIDER_NAME = "cassandra";

    /**
     * Used by parseOptions when portnumber is absent, and written into the server address string
     * unless the cluster is addressed.
     */
    public static final int DEFAULT_PORT_NUMBER = 9042;
    
    public static final String SERVER_NAME_OPTION = "servername";
    public static final String PORT_NUMBER_OPTION = "portnumber";
    public static final String TCP_SOCKET_LINGER_OPTION = "tcpsocketlinger";
    public static final String KEYSPACE_NAME_OPTION = "keyspacename";

    public static final String USER_ID_OPTION = "userid";
    public static final String PASSWORD_OPTION = "password";
    public static final String DATABASE_NAME_OPTION = "databasename";

    public static final String ENABLE_TEST_PROCS_OPTION = "enabletestprocs";
    /**
     * Fallback for nativefetchsize. parseOptions accepts any value from 0 upward, so 0 is a legal
     * setting and not a sign that the option was missing.
     */
    public static final int DEFAULT_NATIVE_FETCH_SIZE = 10000;

    public static final String NATIVE_FETCH_SIZE_OPTION = "nativefetchsize";
    

    /**
     * Fallbacks for logintimeout and networktimeout. Both must stay non-negative or parseOptions
     * raises an out-of-range error.
     */
    public static final int DEFAULT_LOGIN_TIMEOUT = 300;
    public static final String LOGIN_TIMEOUT_OPTION = "logintimeout";
    public static final int DEFAULT_NETWORK_TIMEOUT = 300;
    public static final String NETWORK_TIMEOUT_OPTION = "networktimeout";

    public static final String SYSTEM_KEYSPACE = "system";

    // Default consistency to be used when no consistency is specified as options.
    public static final String DEFAULT_READ_CONSISTENCY = "quorum";
    public static final short CQL_PROTOCOL_VERSION = 4;
    public static final String DEFAULT_WRITE_CONSISTENCY = "quorum";
    public static final String READ_CONSISTENCY_OPTION = "readconsistency";
    public static final String WRITE_CONSISTENCY_OPTION = "writeconsistency";

    /**
     * Registry of option names passed to the BaseOptions constructor. Java runs static
     * initializers in textual order, so this field must stay declared above the static block that
     * fills it, or setFlag would receive null.
     */
    static HashMap<String, String> OPTION_NAMES = new HashMap<String, String>();

    public static final String AUTHENTICATION_METHOD_OPTION = "authenticationmethod";
    public static final String AUTH_NONE = "none";
    public static final String AUTH_USER_ID_PASSWORD = "useridpassword";
    public static final String AUTH_KERBEROS = "kerberos";

    /**
     * Default for tcpsocketlinger when the option is absent.
     */
    public static final int TCP_LINGER_DISABLED = -1;
    /**
     * Numeric codes that parseAuthenticationMethod produces from the authenticationmethod text.
     * The user-id/password code 1 is also its fallback.
     */
    public static final int AUTH_METHOD_NONE_VALUE = 0;
    public static final int AUTH_METHOD_USER_ID_PASSWORD_VALUE = 1;
    public static final int AUTH_METHOD_KERBEROS_VALUE = 2;

    public static final String ASCII_SIZE_OPTION = "asciisize";
    /**
     * Default for asciisize. Like blobsize and varcharsize, the parsed value must be strictly
     * positive.
     */
    public static final int DEFAULT_ASCII_SIZE = 2_000_000_000;

    public static final String BLOB_SIZE_OPTION = "blobsize";
    public static final int DEFAULT_BLOB_SIZE = Integer.MAX_VALUE;

    public static final String VARCHAR_SIZE_OPTION = "varcharsize";
    public static final int DEFAULT_VARCHAR_SIZE = Integer.MAX_VALUE;

    public static final String DECIMAL_PRECISION_OPTION = "decimalprecision";
    /**
     * The default precision 38 and scale 10 satisfy the parseOptions rules: precision positive,
     * scale non-negative, and precision not less than scale. Changing one default alone must keep
     * that ordering.
     */
    public static final int DEFAULT_DECIMAL_PRECISION = 38;
    public static final String DECIMAL_SCALE_OPTION = "decimalscale";
    public static final int DEFAULT_DECIMAL_SCALE = 10;

    public static final String VARINT_PRECISION_OPTION = "varintprecision";
    public static final int DEFAULT_VARINT_PRECISION = 100;

    public static final String SERVICE_PRINCIPAL_NAME_OPTION = "serviceprincipalname";
    public static final String LOGIN_CONFIG_NAME_OPTION = "loginconfigname";

    public static final String ENCRYPTION_METHOD_OPTION = "encryptionmethod";
    public static final String VALIDATE_SERVER_CERTIFICATE_OPTION = "validateservercertificate";
    public static final String TRUSTSTORE_OPTION = "truststore";
    public static final String TRUSTSTORE_PASSWORD_OPTION = "truststorepassword";
    public static final String KEYSTORE_OPTION = "keystore";
    public static final String KEYSTORE_PASSWORD_OPTION = "keystorepassword";
    public static final String KEY_PASSWORD_OPTION = "keypassword";
    public static final String HOSTNAME_IN_CERTIFICATE_OPTION = "hostnameincertificate";
    public static final String SECURE_CONNECT_BUNDLE_OPTION = "secureconnectbundle";
    
    public static final String USE_CONN_INFO_OPTION = "useconninfo";
    public static final String NODE_IN_CLUSTER_OPTION = "nodeincluster";

    /**
     * Runs once at class load, after OPTION_NAMES is created. BaseOptions.setRefreshFlags adds its
     * own entries first, then each Cassandra option name is flagged, including the literal
     * schemamap, for which this class has no constant or getter.
     */
    static 
    {
        BaseOptions.setRefreshFlags(OPTION_NAMES);
        setFlag(OPTION_NAMES, PASSWORD_OPTION);
        setFlag(OPTION_NAMES, USER_ID_OPTION);
        setFlag(OPTION_NAMES, SERVER_NAME_OPTION);
        setFlag(OPTION_NAMES, PORT_NUMBER_OPTION);
        setFlag(OPTION_NAMES, DATABASE_NAME_OPTION);
        setFlag(OPTION_NAMES, TCP_SOCKET_LINGER_OPTION);
        setFlag(OPTION_NAMES, ENABLE_TEST_PROCS_OPTION);
        setFlag(OPTION_NAMES, KEYSPACE_NAME_OPTION);
        setFlag(OPTION_NAMES, AUTHENTICATION_METHOD_OPTION);
        setFlag(OPTION_NAMES, READ_CONSISTENCY_OPTION);
        setFlag(OPTION_NAMES, WRITE_CONSISTENCY_OPTION);
        setFlag(OPTION_NAMES, NATIVE_FETCH_SIZE_OPTION);
        setFlag(OPTION_NAMES, LOGIN_TIMEOUT_OPTION);
        setFlag(OPTION_NAMES, NETWORK_TIMEOUT_OPTION);
        setFlag(OPTION_NAMES, ASCII_SIZE_OPTION);
        setFlag(OPTION_NAMES, BLOB_SIZE_OPTION);
        setFlag(OPTION_NAMES, VARCHAR_SIZE_OPTION);
        setFlag(OPTION_NAMES, DECIMAL_PRECISION_OPTION);
        setFlag(OPTION_NAMES, DECIMAL_SCALE_OPTION);
        setFlag(OPTION_NAMES, VARINT_PRECISION_OPTION);
        setFlag(OPTION_NAMES, SERVICE_PRINCIPAL_NAME_OPTION);
        setFlag(OPTION_NAMES, LOGIN_CONFIG_NAME_OPTION);
        setFlag(OPTION_NAMES, "schemamap");
        setFlag(OPTION_NAMES, ENCRYPTION_METHOD_OPTION);
        setFlag(OPTION_NAMES, VALIDATE_SERVER_CERTIFICATE_OPTION);
        setFlag(OPTION_NAMES, TRUSTSTORE_OPTION);
        setFlag(OPTION_NAMES, TRUSTSTORE_PASSWORD_OPTION);
        setFlag(OPTION_NAMES, KEYSTORE_OPTION);
        setFlag(OPTION_NAMES, KEYSTORE_PASSWORD_OPTION);
        setFlag(OPTION_NAMES, KEY_PASSWORD_OPTION);
        setFlag(OPTION_NAMES, HOSTNAME_IN_CERTIFICATE_OPTION);
        setFlag(OPTION_NAMES, NODE_IN_CLUSTER_OPTION);
        setFlag(OPTION_NAMES, SECURE_CONNECT_BUNDLE_OPTION);
    }
    
    private String password;
    private String userId;

    private String databaseName;
    private String loginName;

    private int enableTestProcs;

    private String serverName;
    private int portNumber;
    private int tcpSocketLinger;
    private int queryTimeout;

    /**
     * These defaults match the fallback of parseAuthenticationMethod, and parseOptions overwrites
     * both. The name keeps the text as given, while the int holds the decoded code.
     */
    private int authenticationMethod = AUTH_METHOD_USER_ID_PASSWORD_VALUE;
    String authenticationMethodName = AUTH_USER_ID_PASSWORD;

    private int nativeFetchSize;
    private int loginTimeout;
    private int networkTimeout;

    private boolean nodeInCluster;

    private short readConsistency;
    private short writeConsistency;

    private int asciiSize;
    private int blobSize;
    private int varcharSize;
    private int decimalPrecision;
    private int decimalScale;
    private int varintPrecision;

    private String servicePrincipalName = null;
    private String loginConfigName = null;

    private String encryptionMethod;
    private Boolean validateServerCertificateFlag; //This is nullable to check we've parsed the options or not.
    private String validateServerCertificateText;
    private String trustStore;
    private String trustStorePassword;
    private String keyStore;
    private String keyStorePassword;
    private String keyPassword;
    private String hostnameInCertificate;

    private String secureConnectBundle;
    
    /**
     * The keyspace name passed as connection options.
     */
    private String keyspaceName;

    /**
     * Server name and, unless the cluster is addressed, port number as an option string.
     */
    private String serverAddressString;

    /**
     * Parsing happens in two stages. The BaseOptions constructor receives the raw string with
     * OPTION_NAMES, then parseOptions copies values into this class's fields. The address string
     * is built last because it needs serverName, portNumber and nodeInCluster.
     */
    protected CassandraOptions(String connectOptions, ErrorFactory errorFactory) throws DriverException {
        super(OPTION_NAMES, connectOptions, errorFactory);
        parseOptions();
        String  clusterName = "{cluster}";
        // The cluster is addressed when nodeincluster is true or when servername equals {cluster},
        // ignoring case. For example, servername=host1 with no port gives
        // servername=host1;portnumber=9042; while servername={CLUSTER} gives servername={cluster};
        // with no port part.
        boolean isCluster = (nodeInCluster || clusterName.equalsIgnoreCase(this.serverName));

        StringBuilder b = new StringBuilder();
        b.append(SERVER_NAME_OPTION).append('=');
        b.append(isCluster ? clusterName : this.serverName).append(';');
        
        if (!isCluster) {
            b.append(PORT_NUMBER_OPTION).append('=');
            b.append(this.portNumber).append(';');
        }
        this.serverAddressString = b.toString(); 
    }

    @Override
    protected void parseOptions() throws DriverException {
        // Inherited options are parsed first. Each Cassandra-specific read below then falls back
        // to the default given when its option is missing.
        super.parseOptions();
        this.password = getString(PASSWORD_OPTION, "");
        this.userId = getString(USER_ID_OPTION, "");
        this.serverName = getString(SERVER_NAME_OPTION, "");
        this.portNumber = getInt(PORT_NUMBER_OPTION, DEFAULT_PORT_NUMBER);
        this.databaseName = getString(DATABASE_NAME_OPTION, "");
        this.tcpSocketLinger = getInt(TCP_SOCKET_LINGER_OPTION, TCP_LINGER_DISABLED);
        this.keyspaceName = getString(KEYSPACE_NAME_OPTION, "");
        this.enableTestProcs = getInt(ENABLE_TEST_PROCS_OPTION, 0);
        // An unrecognised method name is not rejected. parseAuthenticationMethod maps it to the
        // user-id/password code while authenticationMethodName keeps the original text: Kerberos
        // gives name Kerberos and code 2, and foo gives name foo and code 1.
        this.authenticationMethodName = getString(AUTHENTICATION_METHOD_OPTION, AUTH_USER_ID_PASSWORD);
        this.authenticationMethod = parseAuthenticationMethod(authenticationMethodName);

        this.servicePrincipalName = getString(SERVICE_PRINCIPAL_NAME_OPTION, "");
        this.loginConfigName = getString(LOGIN_CONFIG_NAME_OPTION, "");
        
        // Both consistency levels are converted from text to the protocol's short code by
        // CassandraProtocol.parseConsistency, using quorum when the option is absent.
        this.readConsistency = CassandraProtocol.parseConsistency(getString(READ_CONSISTENCY_OPTION, DEFAULT_READ_CONSISTENCY));
        this.writeConsistency = CassandraProtocol.parseConsistency(getString(WRITE_CONSISTENCY_OPTION, DEFAULT_WRITE_CONSISTENCY));
        this.nativeFetchSize = getInt(NATIVE_FETCH_SIZE_OPTION, DEFAULT_NATIVE_FETCH_SIZE);
        // Fetch size and both timeouts allow 0 and reject only negatives, reporting the range 0 to
        // Integer.MAX_VALUE.
        if(this.nativeFetchSize<0) {
        	throw this.errorFactory.outOfRange(CassandraOptions.NATIVE_FETCH_SIZE_OPTION, 0, Integer.MAX_VALUE);
        }
        this.loginTimeout = getInt(LOGIN_TIMEOUT_OPTION, DEFAULT_LOGIN_TIMEOUT);
        if(this.loginTimeout<0) {
        	throw this.errorFactory.outOfRange(CassandraOptions.LOGIN_TIMEOUT_OPTION, 0, Integer.MAX_VALUE);
        }
        this.networkTimeout = getInt(NETWORK_TIMEOUT_OPTION, DEFAULT_NETWORK_TIMEOUT);
        if(this.networkTimeout<0) {
        	throw this.errorFactory.outOfRange(CassandraOptions.NETWORK_TIMEOUT_OPTION, 0, Integer.MAX_VALUE);
        }
        this.asciiSize = getInt(ASCII_SIZE_OPTION, DEFAULT_ASCII_SIZE);
        // The three size limits must be strictly positive, so 0 is invalid here, unlike the fetch
        // size and timeouts above.
        if(this.asciiSize<=0) {
        	throw this.errorFactory.invalidValue(ASCII_SIZE_OPTION);
        }
        this.blobSize = getInt(BLOB_SIZE_OPTION, DEFAULT_BLOB_SIZE);
        if(this.blobSize<=0) {
        	throw this.errorFactory.invalidValue(BLOB_SIZE_OPTION);
        }
        this.varcharSize = getInt(VARCHAR_SIZE_OPTION, DEFAULT_VARCHAR_SIZE);
        if(this.varcharSize<=0) {
        	throw this.errorFactory.invalidValue(VARCHAR_SIZE_OPTION);
        }
        this.decimalPrecision = getInt(DECIMAL_PRECISION_OPTION, DEFAULT_DECIMAL_PRECISION);
        this.decimalScale = getInt(DECIMAL_SCALE_OPTION, DEFAULT_DECIMAL_SCALE);
        this.varintPrecision = getInt(VARINT_PRECISION_OPTION, DEFAULT_VARINT_PRECISION);
        // All three numeric type settings are read before any is checked, and the varint check
        // runs first. When several are wrong, the varintprecision error is the one reported.
        if(this.varintPrecision<=0) {
        	throw this.errorFactory.invalidValue(VARINT_PRECISION_OPTION);
        }
        if(this.decimalPrecision<=0) {
        	throw this.errorFactory.invalidValue(DECIMAL_PRECISION_OPTION);
        }
        if(this.decimalScale<0) {
        	throw this.errorFactory.invalidValue(DECIMAL_SCALE_OPTION);
        }
        // This cross-check runs after the individual checks: precision 10 with scale 12 fails
        // here, while precision 12 with scale 12 passes. The error is built directly with SQLState
        // HY000 rather than through the error factory.
        if (decimalPrecision < decimalScale) {
        	throw new DriverException(null, "The '"+DECIMAL_PRECISION_OPTION+"' connect option cannot be set to a value which is less than the '"+DECIMAL_SCALE_OPTION+"' connect option.", "HY000", 0);
        }
        // The TLS settings are only stored, and an empty string means the option was not given.
        // The certificate validation text stays raw until getValidateServerCertificate converts
        // it.
        this.encryptionMethod = getString(ENCRYPTION_METHOD_OPTION, "");
        this.validateServerCertificateText =  getString(VALIDATE_SERVER_CERTIFICATE_OPTION, "");
        this.trustStore = getString(TRUSTSTORE_OPTION, "");
        this.trustStorePassword = getString(TRUSTSTORE_PASSWORD_OPTION, "");
        this.keyStore = getString(KEYSTORE_OPTION, "");
        this.keyStorePassword =  getString(KEYSTORE_PASSWORD_OPTION, "");
        this.keyPassword = getString(KEY_PASSWORD_OPTION, "");
        this.hostnameInCertificate = getString(HOSTNAME_IN_CERTIFICATE_OPTION, "");
        this.secureConnectBundle = getString(SECURE_CONNECT_BUNDLE_OPTION, "");

        // Read last, but the constructor uses it only after parseOptions returns, to decide
        // whether the address string names the cluster.
        this.nodeInCluster = getBoolean(NODE_IN_CLUSTER_OPTION, Boolean.valueOf(false));
    }

	public String getEncryptionMethod() {
		return this.encryptionMethod;
	}
	/**
	 * Replaces the parsed encryption method; nothing else derived from the options is recomputed.
	 */
	public void setEncryptionMethod(String encMethod) {
		this.encryptionMethod = encMethod;
	}
	/*
	 * Validate Server Certificate determined differently.
	 * We parse the raw value as text on loading the connect options and return a boolean value
	 */
	public Boolean getValidateServerCertificate() {
		// A null flag means the value has not been derived yet. Empty text gives true, and any
		// other text goes through Boolean.parseBoolean, so TRUE gives true while yes or 1 give
		// false. The result is cached, so setValidateServerCertificateText after the first call
		// has no effect unless setValidateServerCertificate(null) clears the cache.
		if(null==this.validateServerCertificateFlag) {
			//Defaults to true when no value was given
			if(this.validateServerCertificateText.equals("")) {
				this.validateServerCertificateFlag = new Boolean(true);
			} else {
				this.validateServerCertificateFlag = Boolean.parseBoolean(this.validateServerCertificateText);
			}
		}
		return this.validateServerCertificateFlag;
	}
	/**
	 * Overrides the derived value. Passing null makes the next getter call derive it again from
	 * the text.
	 */
	public void setValidateServerCertificate(Boolean validate) {
		this.validateServerCertificateFlag = validate;
	}
	public String getValidateServerCertificateText() {
		return this.validateServerCertificateText;
	}
	/**
	 * Changes only the raw text; any Boolean already cached is kept.
	 */
	public void setValidateServerCertificateText(String validate) {
		this.validateServerCertificateText = validate;
	}

	public String getTrustStore() {
		return this.trustStore;
	}
	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}
	public String getTrustStorePassword() {
		return this.trustStorePassword;
	}
	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}
	public String getKeyStore() {
		return this.keyStore;
	}

	/**
	 * Holds the secureconnectbundle option as given, or empty when absent. There is no setter, so
	 * it keeps its parsed value.
	 */
	public String getSecureConnectBundle() {
		return this.secureConnectBundle;
	}

	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}
	public String getKeyStorePassword() {
		return this.keyStorePassword;
	}
	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}
	public String getKeyPassword() {
		return this.keyPassword;
	}
	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}
	public String getHostnameInCertificate() {
		return this.hostnameInCertificate;
	}
	public void setHostnameInCertificate(String hostnameInCertificate) {
		this.hostnameInCertificate = hostnameInCertificate;
	}
    /**
     * Already checked to be non-negative in parseOptions, as are the two timeouts below.
     */
    public int getNativeFetchSize() {
    	return nativeFetchSize;
    }
    public int getLoginTimeout() {
        return loginTimeout;
    }
    public int getNetworkTimeout() {
        return networkTimeout;
    }
    /**
     * Returns protocol consistency codes from CassandraProtocol.parseConsistency, not the option
     * text.
     */
    public short getReadConsistency() {
        return readConsistency;
    }
    public short getWriteConsistency() {
        return writeConsistency;
    }
    /**
     * Returns the address string fixed at construction; later setter calls do not change it.
     */
    @Override
    public String getUrl() {
        return serverAddressString;
    }
    @Override
    public String getPrefix() {
        return PROVIDER_NAME;
    }
    public String getServicePrincipalName() {
        return servicePrincipalName;
    }
    public String getLoginConfigName() {
        return loginConfigName;
    }
    public String getLoginName() {
        return this.loginName;
    }
    public String getPassword() {
        return password;
    }
    public String getUserId() {
        return userId;
    }

    public int getEnableTestProcs() {
        return enableTestProcs;
    }

    public String getServerName() {
        return serverName;
    }
    /**
     * Defaults to 9042 when portnumber is absent. When the cluster is addressed, the port is still
     * parsed but left out of getUrl.
     */
    public int getPortNumber() {
        return portNumber;
    }
    public String getDatabaseName() {
        return databaseName;
    }
    public int getTcpSocketLinger() {
        return tcpSocketLinger;
    }
    public int getQueryTimeout() {
        return queryTimeout;
    }
    public String getKeyspaceName() {
        return keyspaceName;
    }
    /**
     * Replaces the keyspace parsed from keyspacename. The string from getUrl does not include the
     * keyspace, so it is unaffected.
     */
    public void setKeyspaceName(String ksp) {
        this.keyspaceName = ksp;
    }
    /**
     * These getters return values parseOptions has already validated: sizes and precisions
     * positive, and scale non-negative and not above the decimal precision.
     */
    public int getAsciiSize() {
        return asciiSize;
    }
    public int getBlobSize() {
        return blobSize;
    }
    public int getVarcharSize() {
        return varcharSize;
    }
    public int getDecimalPrecision() {
        return decimalPrecision;
    }
    public int getDecimalScale() {
        return decimalScale;
    }
    public int getVarintPrecision() {
        return varintPrecision;
    }
    @Override
    protected boolean isAllowed(String optionName) {
        return (optionName == PASSWORD_OPTION);
    }
	/**
	 * Produces only the version text of the given driver info. A null version is appended by
	 * StringBuilder as the text null.
	 */
	public static String toDisplayString(DriverInfo diVersion) 
	{
        StringBuilder buffer = new StringBuilder();
        buffer.append(diVersion.getVersion());
		return buffer.toString();
	}
    
    public int getAuthenticationMethod() {
        return authenticationMethod;
    }
    public String getAuthenticationMethodName() {
        return authenticationMethodName;
    }
    /**
     * Matching ignores case because the name is lowercased first: None gives 0, USERIDPASSWORD
     * gives 1 and kerberos gives 2. Null, empty or any other text gives the user-id/password code
     * 1.
     */
    public static int parseAuthenticationMethod(String name) {
        int result = AUTH_METHOD_USER_ID_PASSWORD_VALUE;
        if ((name != null) && (name.length() > 0) ) {
            name = name.toLowerCase();
            if (name.equals(AUTH_NONE)) {
                result = AUTH_METHOD_NONE_VALUE;
            } else if (name.equals(AUTH_USER_ID_PASSWORD)) {
                result = AUTH_METHOD_USER_ID_PASSWORD_VALUE;
            } else if (name.equals(AUTH_KERBEROS)) {
                result = AUTH_METHOD_KERBEROS_VALUE;
            }
        }
        return result;
    }
}
