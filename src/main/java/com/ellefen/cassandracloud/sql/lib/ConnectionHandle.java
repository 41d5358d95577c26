package com.ellefen.cassandracloud.sql.lib;

import com.ellefen.cassandracloud.sql.DriverException;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * The <code>ConnectionHandle</code> interface declares methods to retrieve and
 * manage the driver connection handle.
 */
public interface ConnectionHandle {
    /**
     * Opens a connection to a data store.
     * 
     * @throws DriverException
     *             thrown if the driver could not establish a connection
     */
    public void open() throws DriverException;

    /**
     * Returns a prepared statement for a given SQL statement.
     * 
     * @param stmtID
     *            the SQL statement id
     * @return a <code>PreparedStatement</code> object
     * @throws DriverException
     *             thrown if the driver could not prepare the statement
     */
    public PreparedStatement getStatement(int stmtID) throws DriverException;

    /**
     * Gets the <b>Connection</b> object.
     * 
     * @return Connection object
     * @throws DriverException
     */
    public Connection getConnection() throws DriverException;
}
