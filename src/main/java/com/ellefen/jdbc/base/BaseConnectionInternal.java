/*
 * Declares what an internal connection wrapper exposes: the underlying JDBC connection, a
 * bulk-load object, a set of ports and a catalog setter.
 */
package com.ellefen.jdbc.base;

import com.ellefen.jdbc.extensions.DDBulkLoad;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Internal JDBC connection interface.
 */
public interface BaseConnectionInternal {
	static final String footprint = "$Revision$";

	public Connection getConnection() throws SQLException;
	public DDBulkLoad getBulkLoad() throws SQLException;
	public int[] getPorts() throws SQLException;
	public void setCatalog(String catalog) throws SQLException;
	
}
