package com.ellefen.jdbc.cassandra;

import com.ellefen.cassandracloud.adapter.cassandra.TypeRegistry;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.jdbc.cassandrabase.DatabaseMetaDataBase;
import com.ellefen.jdbc.cassandrabase.ParameterDefinitions;
import com.ellefen.jdbc.cassandracloud.CloudConnection;

import java.sql.SQLException;

/**
 * <p>
 * The Connection object provides the application access to the properties
 * needed to open a connection to the JDBC driver for Cassandra. Its
 * responsibilities fall into these main areas:
 *
 * <ol>
 * <li>Provide connection property attribute information
 * <li>Translate connection properties into the format required by the base
 * connection class
 * <li>Provide some simple implementation-related functions
 * </ol>
 */
public class CassandraImplConnection extends CloudConnection {

	public CassandraImplConnection() {
		// Copied when the connection is created, so later changes to defaultMode affect only
		// connections created afterwards.
		resultMode = defaultMode;
	}

	@Override
	protected void defineParameters(ParameterDefinitions pd) {
		// The base parameters are defined first, and these are added after them.
		super.defineParameters(pd);

		//
		// Define the user-visible parameters.
		//
		pd.addParameter("serverName", "Database Server Host Name", "", null, false);
		// The default port is stored as a string, like every parameter default.
		pd.addParameter("portNumber", "Database Server Port Number", String.valueOf(9042), null, false);
		pd.addParameter("keyspacename", "The default keyspace to which the driver should connect", null, null, false);
		// Both consistency defaults match the quorum fallback used in buildConnectionProperties.
		pd.addParameter("readconsistency",
			"Indicates how many replicas must respond to a read request before returning data to the client application",
			"quorum",
			new String[] {"all", "each_quorum", "quorum", "local_quorum", "one", "two", "three", "local_one",
				"serial", "local_serial"}, false);
		// Writes also accept "any", which reads do not.
		pd.addParameter("writeconsistency",
			"Indicates the number of replicas on which the write must succeed before returning an acknowledgment to the client application.",
			"quorum",
			new String[] {"all", "each_quorum", "quorum", "local_quorum", "one", "two", "three", "local_one", "any",
				"serial", "local_serial"}, false);
		// Rows fetched per round trip to the server when nothing else is given.
		pd.addParameter("nativefetchsize", "Numbers of rows to fetch at a time from Cassandra server",
			Integer.toString(10000), null, false);
		pd.addParameter("authenticationMethod", "Authentication method used to connect", "useridpassword",
			new String[] {"none", "useridpassword", "kerberos"}, false);
		pd.addParameter("servicePrincipalName", "Service Principal Name to be used for Kerberos authentication", "",
			null, false);
		pd.addParameter("loginConfigName",
			"The entry in the JAAS Login Configuration File which specifies the LoginModule information to use",
			"JDBC_DRIVER_01", null, false);

		//
		// Hide the deprecated database name parameter.
		//
		pd.hideParameter("databasename".toUpperCase());
	}

	/**
	 * Finish setting up of the connection properties.
	 *
	 * @throws SQLException
	 */
	@Override
	public void buildConnectionProperties() throws SQLException {
		DatabaseProperties pBag = new DatabaseProperties();

		String uid = String.valueOf(properties.getUser());
		String pwd = String.valueOf(properties.getPassword());
		String servername = properties.getProperty("servername");
		String portnumber = properties.getProperty("portnumber");
		String tcpSocketLinger = properties.getProperty("tcpsocketlinger");
		String keyspacename = properties.getProperty("keyspacename");
		String databasename = properties.getProperty("databasename");
		// Takes keyspacename first, then the deprecated databasename, then "system"; after this
		// keyspacename is never null.
		if (keyspacename == null || keyspacename.length() == 0) {
			// Fall back to the deprecated database name, then to the system keyspace
			if (databasename == null || databasename.length() == 0) {
				keyspacename = "system";
			} else {
				keyspacename = databasename;
			}
		}
		// Remove deprecated parameter and add new one
		properties.remove("databasename".toUpperCase());
		properties.setProperty("keyspacename", keyspacename);

		// The user name is normalized and upper-cased before it is used as the cloud user.
		String cloudUser = normalizeUser(uid).toUpperCase();
		String dbName = buildDatabaseName(null, servername);
		String enableTestProcs = properties.getProperty("enabletestprocs");
		String configOptions = properties.getProperty("configoptions");
		String createMap = properties.getProperty("createmap");
		// Falls back to the older createdb property when createmap is empty.
		if (createMap == null || createMap.length() == 0) {
			// Do a check for the old deprecated property
			createMap = properties.getProperty("createdb");
		}

		String persistenceInfo = properties.getProperty("persistenceInfo");
		String persistenceId = properties.getProperty("persistenceID");

		String disableFeatures = properties.getProperty("disableFeatures");
		String clientTimezone = properties.getProperty("clientTimezone");
		String appWorkarounds = properties.getProperty("appworkarounds");
		String authenticationMethod = properties.getProperty("authenticationmethod");
		String readConsistency = properties.getProperty("readconsistency");
		// An empty value counts as missing.
		if ((null == readConsistency) || (0 == readConsistency.length())) {
			readConsistency = "quorum";
		}
		String writeConsistency = properties.getProperty("writeconsistency");
		if ((null == writeConsistency) || (0 == writeConsistency.length())) {
			writeConsistency = "quorum";
		}
		String fetchSize = properties.getProperty("nativefetchsize");
		String loginTimeout = properties.getProperty("logintimeout");
		String networkTimeout = properties.getProperty("networktimeout");

		String asciiSize = properties.getProperty("asciisize");
		if ((null == asciiSize) || (0 == asciiSize.length())) {
			// The size defaults are 2000000000 for ascii, Integer.MAX_VALUE (2147483647) for blob
			// and varchar, precision 38 with scale 10 for decimals, and 100 for varint precision.
			asciiSize = String.valueOf(2000000000);
		}
		String blobSize = properties.getProperty("blobsize");
		if ((null == blobSize) || (0 == blobSize.length())) {
			blobSize = String.valueOf(Integer.MAX_VALUE);
		}
		String varcharSize = properties.getProperty("varcharsize");
		if ((null == varcharSize) || (0 == varcharSize.length())) {
			varcharSize = String.valueOf(Integer.MAX_VALUE);
		}
		String decimalPrecision = properties.getProperty("decimalprecision");
		if ((null == decimalPrecision) || (0 == decimalPrecision.length())) {
			decimalPrecision = String.valueOf(38);
		}
		String decimalScale = properties.getProperty("decimalscale");
		if ((null == decimalScale) || (0 == decimalScale.length())) {
			decimalScale = String.valueOf(10);
		}
		String varintPrecision = properties.getProperty("varintprecision");
		if ((null == varintPrecision) || (0 == varintPrecision.length())) {
			varintPrecision = String.valueOf(100);
		}

		String encryptionMethod = properties.getProperty("encryptionmethod");
		String validateServerCertificate = properties.getProperty("validateservercertificate");
		String trustStore = properties.getProperty("truststore");
		String trustStorePassword = properties.getProperty("truststorepassword");
		String keyStore = properties.getProperty("keystore");
		String keyStorePassword = properties.getProperty("keystorepassword");
		String keyPassword = properties.getProperty("keypassword");
		String hostnameInCertificate = properties.getProperty("hostnameincertificate");
		String secureConnectBundle = properties.getProperty("secureconnectbundle");
		String servicePrincipalName = properties.getProperty("serviceprincipalname");
		String loginConfigName = properties.getProperty("loginconfigname");

		// First set up for building up connection string.
		StringBuilder propBuf = new StringBuilder();
		// Type size options come first, then identity, host and TLS settings.
		appendOption(propBuf, "asciisize", asciiSize);
		appendOption(propBuf, "blobsize", blobSize);
		appendOption(propBuf, "varcharsize", varcharSize);
		appendOption(propBuf, "decimalprecision", decimalPrecision);
		appendOption(propBuf, "decimalscale", decimalScale);
		appendOption(propBuf, "varintprecision", varintPrecision);
		appendOption(propBuf, "userid", uid);
		appendOption(propBuf, "servername", servername);
		appendOption(propBuf, "portnumber", portnumber);
		appendOption(propBuf, "databasename", dbName);
		appendOption(propBuf, "encryptionmethod", encryptionMethod);
		appendOption(propBuf, "validateservercertificate", validateServerCertificate);
		appendOption(propBuf, "truststore", trustStore);
		appendOption(propBuf, "truststorepassword", trustStorePassword);
		appendOption(propBuf, "keystore", keyStore);
		appendOption(propBuf, "keystorepassword", keyStorePassword);
		appendOption(propBuf, "keypassword", keyPassword);
		appendOption(propBuf, "hostnameincertificate", hostnameInCertificate);
		appendOption(propBuf, "secureconnectbundle", secureConnectBundle);
		// tcpsocketlinger is added only when it is set.
		if (null != tcpSocketLinger) {
			appendOption(propBuf, "tcpsocketlinger", tcpSocketLinger);
		}

		// Add Keyspace to connection string
		if (null != keyspacename) {
			// Always reached, because keyspacename was defaulted above.
			appendOption(propBuf, "keyspacename", keyspacename);
		}

		// Add the enableTestProcs switch to the connection string if it was provided.
		if (enableTestProcs != null) {
			appendOption(propBuf, "enabletestprocs", enableTestProcs);
		}

		// Add authenticationMethod to connection string
		if (null != authenticationMethod) {
			appendOption(propBuf, "authenticationmethod", authenticationMethod);
		}

		// Add fetch size
		appendOption(propBuf, "nativefetchsize", fetchSize);

		// Set login timeout so adapter knows.
		appendOption(propBuf, "logintimeout", loginTimeout);
		// Add network timeout to the connection string
		appendOption(propBuf, "networktimeout", networkTimeout);

		// Read/Write Consistency
		appendOption(propBuf, "readconsistency", readConsistency);
		appendOption(propBuf, "writeconsistency", writeConsistency);

		// Add Service Principal Name to connection string
		appendOption(propBuf, "serviceprincipalname", servicePrincipalName);

		// Add Login config name to connection string
		appendOption(propBuf, "loginconfigname", loginConfigName);

		// Connection string is built, save in buffer
		String connectionString = propBuf.toString();

		// Build password option.
		propBuf.setLength(0);
		// The password goes into its own string, so connectionString never contains it; the two
		// reach openSession separately.
		appendOption(propBuf, "password", pwd);
		String passwordString = propBuf.toString();

		// Connection properties are built, set them up in the Fieldnames & their
		// values.
		pBag.setProperty("database", dbName);
		// Selects the Cassandra adapter for the generic cloud session.
		pBag.setProperty("cloudadapter", "Cassandra");
		pBag.setProperty("cloudconnectionstring", connectionString);
		pBag.setProperty("cloudconfigoptions", configOptions);
		pBag.setProperty("clouduser", cloudUser);
		pBag.setProperty("cloudschema", "cassandra");
		pBag.setProperty("cloudcreatemap", createMap);
		// Also always true; the chosen keyspace becomes the default schema.
		if (null != keyspacename) {
			pBag.setProperty("clouddefaultschema", keyspacename);
		}

		// Add persistenceInfo if provided
		if (persistenceInfo != null) {
			pBag.setProperty("cloudpersistenceinfo", persistenceInfo);
		}

		// Add persistence Id if provided
		if (persistenceId != null) {
			pBag.setProperty("cloudpersistenceid", persistenceId);
		}

		// Add disableFeatures support
		if (disableFeatures != null) {
			pBag.setProperty("clouddisablefeatures", disableFeatures);
		}

		// Add client timezone support
		if (clientTimezone != null) {
			// Set up the client timezone on the connection as well.
			applyClientTimezone(clientTimezone);
			// The timezone is applied to this connection and also handed to the session.
			pBag.setProperty("cloudclienttimezone", clientTimezone);
		}

		// Add appWorkarounds support
		if (appWorkarounds != null) {
			pBag.setProperty("cloudappworkarounds", appWorkarounds);
		}

		// Now store up properties for the generic connect
		openSession(pBag, passwordString);
	}

	// Create the meta-data object
	@Override
	protected DatabaseMetaDataBase createMetaData() throws SQLException {
		// Parses the server version, so this fails if that string has no major.minor part.
		return new CassandraDatabaseMetaData(this);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Implementation utilities
	//
	// //////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the name of the cloud data type associated with a JDBC type code.
	 *
	 * @param typeCode
	 *            A JDBC type code.
	 *
	 * @return The name of the corresponding cloud type.
	 */
	@Override
	public String getTypeName(int typeCode) {
		// Type names come from the Cassandra adapter's registry rather than the base class.
		return TypeRegistry.typeName(typeCode);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Fields
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	private static String footprint = "$Revision$";

	/**
	 * Public and mutable; it is read only when a connection is constructed.
	 */
	public static int defaultMode = 0;

}
