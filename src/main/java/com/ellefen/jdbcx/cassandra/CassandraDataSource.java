/*
 * Holds the Cassandra-specific connection settings of a data source and writes them out in two
 * forms: as JNDI Reference entries, which CassandraDataSourceFactory reads back, and as a string
 * of name and value pairs built with the inherited append helper. Both writers take the base class
 * output first and then add this class's settings, skipping most null values and skipping the
 * fetch size when it equals its default of 10000. The getters and setters read and write the
 * package-private fields directly, and the factory assigns the same fields without going through
 * the setters.
 */
package com.ellefen.jdbcx.cassandra;

import com.ellefen.jdbc.cassandra.CassandraImplConnection;
import com.ellefen.jdbcx.cassandracloud.CloudDataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

public class CassandraDataSource extends CloudDataSource {

	/**
	 * Defaults: the connection mode comes from CassandraImplConnection.defaultMode, and the server
	 * is localhost on port 9042; setters called afterwards override them.
	 */
	public CassandraDataSource() {
		mode = CassandraImplConnection.defaultMode;
		setServerName("localhost");
		setPortNumber(9042);
	}

	/**
	 * The entry names here must match the ref.get keys in CassandraDataSourceFactory exactly,
	 * including camelCase ones such as keyStore and encryptionMethod; a renamed key is not
	 * restored.
	 */
	protected void implAddProperties(Reference ref) {
		super.implAddProperties(ref);
		// Written without a null check; setEncryptionMethod never stores null, replacing it with
		// noEncryption.
		ref.add(new StringRefAddr("encryptionMethod", this.encryptionMethod));
		if (this.keyPassword != null)
			ref.add(new StringRefAddr("keyPassword", this.keyPassword));
		if (this.keyStore != null)
			ref.add(new StringRefAddr("keyStore", this.keyStore));
		if (this.keyStorePassword != null)
			ref.add(new StringRefAddr("keyStorePassword", this.keyStorePassword));
		if (this.trustStore != null)
			ref.add(new StringRefAddr("trustStore", this.trustStore));
		if (this.trustStorePassword != null)
			ref.add(new StringRefAddr("trustStorePassword", this.trustStorePassword));
		try {
			// Always written as true or false here, whereas the pair string records this setting
			// only when it is false.
			ref.add(new StringRefAddr("validateServerCertificate", Boolean.toString(this.validateServerCertificate)));
		} catch (Exception exception) {
		}
		if (this.hostNameInCertificate != null)
			ref.add(new StringRefAddr("hostNameInCertificate", this.hostNameInCertificate));
		if (null != this.keyspaceName)
			ref.add(new StringRefAddr("keyspacename", this.keyspaceName));
		if (null != this.authenticationMethod)
			ref.add(new StringRefAddr("authenticationmethod", this.authenticationMethod));
		// The default 10000 is left out and comes back from the field initializer when the factory
		// finds no entry; for example, 5000 is written as the string 5000, while 10000 writes
		// nothing.
		if (this.nativeFetchSize != 10000)
			ref.add(new StringRefAddr("nativefetchsize", Integer.toString(this.nativeFetchSize)));
		if (null != this.readConsistency)
			ref.add(new StringRefAddr("readconsistency", this.readConsistency));
		if (null != this.writeConsistency)
			ref.add(new StringRefAddr("writeconsistency", this.writeConsistency));
		if (null != this.servicePrincipalName)
			ref.add(new StringRefAddr("serviceprincipalname", this.servicePrincipalName));
		if (null != this.loginConfigName)
			ref.add(new StringRefAddr("loginconfigname", this.loginConfigName));
		if (null != this.secureConnectBundle)
			ref.add(new StringRefAddr("secureconnectbundle", this.secureConnectBundle));

	}

	protected String implGetPropertyNameValuePairs() throws SQLException {
		// Starts from the base class pairs when there are any, so this class only appends its own
		// settings after them.
		String pairs = super.implGetPropertyNameValuePairs();
		StringBuffer stringbuffer = new StringBuffer();
		if (pairs != null)
			stringbuffer.append(pairs);
		if (null != this.keyspaceName)
			append(stringbuffer, "keyspacename", this.keyspaceName);
		if (null != this.authenticationMethod)
			append(stringbuffer, "authenticationmethod", this.authenticationMethod);
		if (this.nativeFetchSize != 10000)
			append(stringbuffer, "nativefetchsize", Integer.toString(this.nativeFetchSize));
		if (null != this.readConsistency)
			append(stringbuffer, "readconsistency", this.readConsistency);
		if (null != this.writeConsistency)
			append(stringbuffer, "writeconsistency", this.writeConsistency);
		if (null != this.servicePrincipalName)
			append(stringbuffer, "serviceprincipalname", this.servicePrincipalName);
		if (null != this.loginConfigName)
			append(stringbuffer, "loginconfigname", this.loginConfigName);
		// Unlike the reference entries, the pair names here are all lower case, such as
		// encryptionmethod and keystore.
		if (null != this.encryptionMethod)
			append(stringbuffer, "encryptionmethod", this.encryptionMethod);
		// Only false is recorded; a true value adds nothing to the string.
		if (!this.validateServerCertificate)
			append(stringbuffer, "validateservercertificate", "false");
		if (this.keyPassword != null)
			append(stringbuffer, "keypassword", this.keyPassword);
		if (this.keyStore != null)
			append(stringbuffer, "keystore", this.keyStore);
		if (this.keyStorePassword != null)
			append(stringbuffer, "keystorepassword", this.keyStorePassword);
		if (this.trustStore != null)
			append(stringbuffer, "truststore", this.trustStore);
		if (this.trustStorePassword != null)
			append(stringbuffer, "truststorepassword", this.trustStorePassword);
		if (this.hostNameInCertificate != null)
			append(stringbuffer, "hostnameincertificate", this.hostNameInCertificate);
		if(this.secureConnectBundle != null)
			append(stringbuffer, "secureconnectbundle", this.secureConnectBundle);
		return stringbuffer.toString();

	}

	@Override
	protected String getActualDatabaseName() {
		return schemaDefinition;
	}

	public final String getKeyspaceName() {
		return this.keyspaceName;
	}

	public final void setKeyspaceName(String name) {
		this.keyspaceName = name;
	}

	public void setNativeFetchSize(int size) {
		this.nativeFetchSize = size;
	}

	public int getNativeFetchSize() {
		return this.nativeFetchSize;
	}

	public String getReadConsistency() {
		return this.readConsistency;
	}

	public void setReadConsistency(String readConsistency) {
		this.readConsistency = readConsistency;
	}

	public String getWriteConsistency() {
		return this.writeConsistency;
	}

	public void setWriteConsistency(String writeConsistency) {
		this.writeConsistency = writeConsistency;
	}

	public final String getAuthenticationMethod() {
		return this.authenticationMethod;
	}

	public final void setAuthenticationMethod(String method) {
		this.authenticationMethod = method;
	}

	public final String getServicePrincipalName() {
		return servicePrincipalName;
	}

	public final void setServicePrincipalName(String name) {
		servicePrincipalName = name;
	}

	public final String getLoginConfigName() {
		return loginConfigName;
	}

	public final void setLoginConfigName(String name) {
		loginConfigName = name;
	}

	public String getEncryptionMethod() {
		return this.encryptionMethod;
	}

	public void setEncryptionMethod(String encryptionMethod) {
		// A null argument is stored as noEncryption, so after this setter the field is non-null
		// and both writers emit it.
		if (encryptionMethod == null) {
			this.encryptionMethod = "noEncryption";
		} else {
			this.encryptionMethod = encryptionMethod;
		}
	}

	public String getKeyPassword() {
		return this.keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public String getKeyStore() {
		return this.keyStore;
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

	public boolean isValidateServerCertificate() {
		return this.validateServerCertificate;
	}

	public void setValidateServerCertificate(boolean flag) {
		this.validateServerCertificate = flag;
	}

	public String getHostNameInCertificate() {
		return this.hostNameInCertificate;
	}

	public void setHostNameInCertificate(String v) {
		this.hostNameInCertificate = v;
	}
	
	public void setSecureConnectBundle(String secureConnectBundle) {
		this.secureConnectBundle = secureConnectBundle;
	}

	public String getSecureConnectBundle() {
		return this.secureConnectBundle;
	}

	String keyspaceName;
	String authenticationMethod;
	/**
	 * Both writers compare against the literal 10000, so this initializer and those two
	 * comparisons must stay equal for the default to be omitted.
	 */
	int nativeFetchSize = 10000;
	/**
	 * Read and write consistency start as quorum, which is non-null, so both are written out
	 * unless a setter clears them.
	 */
	String readConsistency = "quorum";
	String writeConsistency = "quorum";
	String encryptionMethod = "noEncryption";
	/**
	 * The TLS fields start as empty strings, not null, so the null checks above still write them
	 * into the reference and the pair text unless a setter set them to null. keyPassword,
	 * hostNameInCertificate, validateServerCertificate, servicePrincipalName and loginConfigName
	 * are the base class's fields, which DataSourceReferenceFactory fills too.
	 */
	String keyStore = "";
	String keyStorePassword = "";
	String trustStore = "";
	String trustStorePassword = "";
	String secureConnectBundle = "";
	private static final long serialVersionUID = 1L;
	private static String footprint = "$Revision$";
}
