/*
 * Implements java.sql.Driver by reflection: each entry point finds the product's connection and
 * message classes by name, reads the build id from a resource, and parses the URL and properties
 * into a DriverInfo. connect applies the parameter defaults and the server key to a new connection
 * object, then opens it, and closes it again if opening fails. getPropertyInfo and runDriver
 * create a connection object that is never opened and use it only for its parameter definitions.
 */
package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseConnection;
import com.ellefen.jdbc.cassandrabase.ClassNames;
import com.ellefen.jdbc.cassandrabase.DriverInfo;
import com.ellefen.jdbc.cassandrabase.ExceptionFactory;
import com.ellefen.portal.api.ResponseAPI;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * JDBC driver of a cloud product. The product is named by the subclass, <Product>Driver, which
 * finds <Product>ImplConnection and <Product>LocalMessages in its own package and the build id
 * in <product>.properties beside it. URL: jdbc:ellefen:<product>://host[:port][;name=value]...
 */
public class CloudDriver implements Driver {
	private final String product = ClassNames.removeSuffix(getClass().getName(), "Driver");

	protected static void registerDriver(CloudDriver driver) {
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			// A failed registration surfaces as an unchecked IllegalStateException carrying the
			// SQLException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Prints the driver's version, its URL form and its connection properties.
	 */
	protected static void runDriver(CloudDriver driver) throws Exception {
		System.out.println(driver.newDriverInfo().getVersion());
		System.out.println();
		System.out.println("URL: " + driver.getUrlPrefix() + "//host[:port][;property=value]...");
		System.out.println();
		System.out.println("Connection properties (name, default, description):");
		driver.newImplConnection().getParameterDefinitions().print(System.out);
	}

	String getUrlPrefix() {
		// Lower-cases the product name, so the prefix does not depend on the case of the class
		// name.
		return "jdbc:ellefen:" + product.toLowerCase() + ":";
	}

	private DriverInfo newDriverInfo() {
		String buildId = "????";
		// The relative resource name is looked up beside the driver class in its package; a
		// missing or unreadable file leaves the build id as ????.
		try (InputStream in = getClass().getResourceAsStream(product.toLowerCase() + ".properties")) {
			if (in != null) {
				Properties p = new Properties();
				p.load(in);
				buildId = p.getProperty("buildid", buildId);
			}
		} catch (java.io.IOException e) {
			// no build id
		}
		return new DriverInfo(product, buildId);
	}

	private Object newProductObject(String suffix) throws SQLException {
		try {
			// Needs a class named package + product + suffix with a no-argument constructor; any
			// reflection failure becomes an SQLException with SQLState 08001.
			return Class.forName(getClass().getPackage().getName() + "." + product + suffix).getDeclaredConstructor()
				.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new SQLException(e.toString(), "08001", e);
		}
	}

	private CloudConnection newImplConnection() throws SQLException {
		return (CloudConnection) newProductObject("ImplConnection");
	}

	/**
	 * Opens a connection; null when the URL is not this driver's.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		DriverInfo driverInfo = newDriverInfo();
		// A URL that is not this driver's gives null, as the Driver contract asks, so
		// DriverManager can try the next driver.
		if (!driverInfo.parse(url, info, getUrlPrefix()))
			return null;
		CloudConnection impl = newImplConnection();
		ExceptionFactory exceptions = new ExceptionFactory((BaseMessages) newProductObject("LocalMessages"));
		// Defaults go into driverInfo and the server key onto the connection before open runs, so
		// open sees both.
		impl.getParameterDefinitions().applyDefaults(driverInfo);
		impl.serverKey = getServerKey(driverInfo);
		BaseConnection connection = new BaseConnection(impl, exceptions);
		try {
			impl.open(driverInfo, connection, exceptions);
		} catch (SQLException e) {
			// A partly opened connection is closed before the error leaves; close checks for a
			// session that was never created.
			impl.close();
			throw e;
		} catch (RuntimeException e) {
			impl.close();
			// Any unchecked failure during open becomes message 6211 with SQLState 08001 and the
			// original exception as cause.
			throw exceptions.create(6211, new String[] {String.valueOf(e.getMessage())}, "08001", e);
		}
		return connection;
	}

	public boolean acceptsURL(String url) {
		// Matches only the prefix, ignoring case; the rest of the URL is not checked here.
		return url != null && url.regionMatches(true, 0, getUrlPrefix(), 0, getUrlPrefix().length());
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		DriverInfo driverInfo = newDriverInfo();
		// The result of parse is ignored, so property info is returned for any URL.
		driverInfo.parse(url, info, getUrlPrefix());
		return newImplConnection().getParameterDefinitions().toPropertyInfo(driverInfo);
	}

	public int getMajorVersion() {
		return DriverInfo.MAJOR_VERSION;
	}

	public int getMinorVersion() {
		return DriverInfo.MINOR_VERSION;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw ExceptionFactory.notSupported("Driver.getParentLogger");
	}

	/**
	 * Groups connections to a common server: here the secure connect bundle, if any.
	 */
	protected String getServerKey(DriverInfo info) {
		// Subclasses may override this; here the key is the secure connect bundle's file name
		// without its extension, made file-safe, or null when none is set.
		return CloudConnection.findServerKey(info);
	}

	public ResponseAPI executeGetForUI(String connectionURL) {
		// The three UI methods are not served by this driver and always throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("CloudDriver.executeGetForUI(String)");
	}

	public ResponseAPI executePostForUI(String connectionURL, byte[] blob) {
		throw new UnsupportedOperationException("CloudDriver.executePostForUI(String,byte[])");
	}

	public void enableOAuthForUI(int port) {
		throw new UnsupportedOperationException("CloudDriver.enableOAuthForUI(int)");
	}
}
