/*
 * Opens connections by loading the product's driver class by reflection and passing it a URL built
 * from server, port and name=value pairs, with user and password as Properties. For JNDI it builds
 * a Reference from the product's properties, added by implAddProperties, then from each
 * non-static, non-transient field whose value differs from a new instance's. Subclasses take part
 * by overriding implGetPropertyNameValuePairs, getActualDatabaseName and implAddProperties.
 */
package com.ellefen.jdbcx.cassandrabase;

import com.ellefen.jdbc.cassandrabase.ClassNames;
import com.ellefen.jdbc.cassandrabase.ExceptionFactory;
import com.ellefen.jdbc.cassandrabase.WrapperHelper;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * A data source of a product: <Product>DataSource connects through
 * com.ellefen.jdbc.<product>.<Product>Driver with a URL built from its properties, and is bound
 * in JNDI as a Reference that <Product>DataSourceFactory reads back.
 */
public class BaseDataSource implements DataSource, Referenceable, Serializable {
	private static final long serialVersionUID = 1L;

	/*
	 * The fields DataSourceReferenceFactory fills; the public ones are also the product data
	 * source's properties, which its factory reads back.
	 */
	String databaseName, dataSourceName, description, portNumber, roleName, serverName, spyAttributes;
	String user, password;
	int loginTimeout;
	String alternateServers;
	Integer connectionRetryCount;
	int connectionRetryDelay;
	boolean loadBalancing, javaDoubleToString, enableBulkLoad;
	Integer bulkLoadBatchSize;
	int jdbcBehavior;
	boolean batchPerformanceWorkaround, registerStatementPoolMonitorMBean;
	int maxPooledStatements;
	String importStatementPool;
	int initialPoolSize, minPoolSize, maxPoolSize, maxIdleTime, propertyCycle, insensitiveResultSetBufferSize;
	String extendedOptions;
	int resultsetMetaDataOptions;
	String initializationString, loadLibraryPath, applicationName, clientHostName, clientUser, accountingInfo,
		programID;
	int workarounds, convertNull, queryTimeout;
	String failoverMode, failoverGranularity;
	boolean failoverPreconnect;
	Integer catalogOptions;
	String cryptoProtocolVersion, randomGenerator, secureRandomAlgorithm;
	public String servicePrincipalName, loginConfigName;
	/**
	 * Defaults such as this empty string and validateServerCertificate true matter to
	 * getReference, which leaves out any field still equal to a new instance's value.
	 */
	public String hostNameInCertificate = "";
	boolean isTLSTunnel;
	public String keyPassword = "";
	String keystore, keystorePassword, truststore, truststorePassword;
	String proxyHost;
	int proxyPort;
	String proxyUser, proxyPassword, entraAccessToken;
	boolean useSystemProxyOptions, validateIsClosed;
	public boolean validateServerCertificate = true;
	/**
	 * Transient, so it is neither serialized nor copied into the JNDI Reference.
	 */
	private transient PrintWriter logWriter;

	/** The product name from the class name: CassandraDataSource40 gives Cassandra. */
	private String getProduct() {
		return ClassNames.removeSuffix(ClassNames.removeSuffix(getClass().getName(), "40"), "DataSource");
	}

	public Connection getConnection() throws SQLException {
		// Uses the stored credentials; either may be null, and a null one is then left out of the
		// connection properties.
		return getConnection(user, password);
	}

	public Connection getConnection(String user, String password) throws SQLException {
		String product = getProduct();
		Driver driver;
		try {
			// A new driver instance is made on each call; for product Cassandra the class is
			// com.ellefen.jdbc.cassandra.CassandraDriver, and it needs an accessible no-argument
			// constructor.
			driver = (Driver) Class.forName("com.ellefen.jdbc." + product.toLowerCase() + "." + product + "Driver")
				.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// Any reflection failure, such as a missing driver class, becomes SQLState 08001, the
			// standard code for a client unable to establish a connection.
			throw new SQLException(e.toString(), "08001", e);
		}
		Properties info = new Properties();
		// Properties is a Hashtable and rejects null values, so null credentials are skipped
		// instead of set.
		if (user != null)
			info.setProperty("user", user);
		if (password != null)
			info.setProperty("password", password);
		return driver.connect("jdbc:ellefen:" + product.toLowerCase() + "://" + serverName
			+ (portNumber == null ? "" : ":" + portNumber) + ";" + implGetPropertyNameValuePairs(), info);
	}

	/**
	 * The name=value; pairs of the URL; products add theirs to these.
	 */
	protected String implGetPropertyNameValuePairs() throws SQLException {
		// Each pair ends in ';', so pairs a product adds follow directly.
		StringBuffer sb = new StringBuffer();
		if (getActualDatabaseName() != null)
			append(sb, "databasename", getActualDatabaseName());
		// 0 is the unset default and adds no logintimeout pair.
		if (loginTimeout != 0)
			append(sb, "logintimeout", Integer.toString(loginTimeout));
		return sb.toString();
	}

	protected void append(StringBuffer sb, String key, String value) {
		sb.append(key).append('=').append(value).append(';');
	}

	/**
	 * The URL takes the database name from here rather than from the field, so a subclass can
	 * supply another.
	 */
	protected String getActualDatabaseName() {
		return databaseName;
	}

	/**
	 * The Reference names the data source class (without 40) and its factory; it holds the
	 * product's properties, then each field here that differs from a new data source's.
	 */
	public Reference getReference() throws NamingException {
		String className = getClass().getName();
		// CassandraDataSource40 becomes CassandraDataSource, with factory
		// CassandraDataSourceFactory.
		if (className.endsWith("40"))
			className = className.substring(0, className.length() - 2);
		Reference ref = new Reference(className, className + "Factory", null);
		// Product properties go in first, so a field whose name matches one of them, ignoring
		// case, is not added again below.
		implAddProperties(ref);
		try {
			// A new instance supplies each field's default for the comparison; a class without an
			// accessible no-argument constructor ends in a NamingException.
			Object fresh = getClass().getDeclaredConstructor().newInstance();
			fields: for (Field f : BaseDataSource.class.getDeclaredFields()) {
				Object value = f.get(this);
				// Skips serialVersionUID and logWriter by their modifiers, null values, and values
				// equal to the default, such as loginTimeout 0 or validateServerCertificate true.
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || value == null
					|| Objects.equals(value, f.get(fresh)))
					continue;
				for (int i = 0; i < ref.size(); i++)
					if (ref.get(i).getType().equalsIgnoreCase(f.getName()))
						continue fields;
				// Values are stored as text: Integer 5 gives "5", boolean false gives "false".
				ref.add(new StringRefAddr(f.getName(), String.valueOf(value)));
			}
		} catch (ReflectiveOperationException e) {
			NamingException ne = new NamingException(e.toString());
			ne.setRootCause(e);
			throw ne;
		}
		return ref;
	}

	/**
	 * Adds the product's properties to the Reference.
	 */
	protected void implAddProperties(Reference ref) {
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getPortNumber() {
		// The port is held as text; unset gives 0, and text that is not a number throws
		// NumberFormatException.
		return portNumber == null ? 0 : Integer.parseInt(portNumber);
	}

	public void setPortNumber(int portNumber) {
		// Even 0 is stored, as "0", so the URL then carries :0 instead of no port.
		this.portNumber = Integer.toString(portNumber);
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public void setJDBCBehavior(int jdbcBehavior) {
		this.jdbcBehavior = jdbcBehavior;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}

	public void setLoginTimeout(int seconds) {
		loginTimeout = seconds;
	}

	public PrintWriter getLogWriter() {
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) {
		logWriter = out;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw ExceptionFactory.notSupported("DataSource.getParentLogger");
	}

	public boolean isWrapperFor(Class<?> iface) {
		return WrapperHelper.isWrapperFor(iface, this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return WrapperHelper.unwrapOrFail(iface, this);
	}
}
