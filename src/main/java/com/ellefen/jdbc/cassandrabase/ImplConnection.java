/*
 * Abstract product connection: open stores the DriverInfo, the JDBC-facing connection and the
 * exception factory, then calls buildConnectionProperties, so a subclass can use all three there.
 * Metadata is built once by createMetaData and cached.
 */
package com.ellefen.jdbc.cassandrabase;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * The product side of a connection, behind a BaseConnection.
 */
public abstract class ImplConnection {
	public BaseConnection baseConnection;
	public ExceptionFactory exceptions;
	protected DriverInfo properties;
	private DatabaseMetaData metaData;

	/**
	 * Adds user, password and databaseName; getParameterDefinitions builds a fresh set on each
	 * call.
	 */
	protected void defineParameters(ParameterDefinitions pd) {
		pd.addParameter("user", "User name", null, null, false);
		pd.addParameter("password", "Password", null, null, false);
		pd.addParameter("databaseName", "Database name", null, null, false);
	}

	public ParameterDefinitions getParameterDefinitions() {
		ParameterDefinitions pd = new ParameterDefinitions();
		defineParameters(pd);
		return pd;
	}

	/**
	 * Links this connection to its JDBC connection and opens it with the given properties.
	 */
	public void open(DriverInfo info, BaseConnection connection, ExceptionFactory exceptions) throws SQLException {
		this.properties = info;
		this.baseConnection = connection;
		this.exceptions = exceptions;
		// Runs last, after the three fields are set, so it can read properties and raise numbered
		// exceptions.
		buildConnectionProperties();
	}

	public abstract void buildConnectionProperties() throws SQLException;

	protected abstract DatabaseMetaDataBase createMetaData() throws SQLException;

	public abstract String getTypeName(int typeCode);

	public abstract ImplStatement createImplStatement() throws SQLException;

	public abstract BaseBulkLoad createBulkLoad() throws SQLException;

	public abstract int[] getPorts() throws SQLException;

	public abstract void close() throws SQLException;

	public DatabaseMetaData getMetaData() throws SQLException {
		// Created on first call and reused; if createMetaData throws, the field stays null and the
		// next call retries.
		if (metaData == null)
			metaData = createMetaData();
		return metaData;
	}
}
