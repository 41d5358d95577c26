/*
 * Puts the JDBC Connection interface over the product connection held in implConnection. Nearly
 * every call first runs checkOpen, then answers with a fixed value or hands the work to
 * implConnection (metadata, bulk loads, ports, closing). Statements are tracked in a list through
 * register and unregister, and close uses that list to close the statements still open before
 * implConnection. Only forward-only, read-only statements can be created, and the connection runs
 * in auto-commit with no transactions. Everything else throws notSupported.
 */
package com.ellefen.jdbc.cassandrabase;

import static com.ellefen.jdbc.cassandrabase.ExceptionFactory.notSupported;

import com.ellefen.jdbc.base.BaseConnectionInternal;
import com.ellefen.jdbc.extensions.DDBulkLoad;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The JDBC connection; the product's ImplConnection does the work. Auto-commit only, no
 * transactions, forward-only read-only result sets.
 */
public class BaseConnection implements Connection, BaseConnectionInternal {
	/**
	 * Public so the statements can reach the product connection; BasePreparedStatement passes it
	 * to its result set metadata.
	 */
	public ImplConnection implConnection;
	/**
	 * Shared with the warnings holder built in the constructor, so errors and warnings of this
	 * connection come from one factory.
	 */
	final ExceptionFactory exceptions;
	/** Warnings of the connection itself, such as those of its opening. */
	public final Warnings warnings;
	/**
	 * Guarded by this object's monitor: register, unregister and the snapshot taken in close all
	 * lock it.
	 */
	private final List<BaseStatement> statements = new ArrayList<>();
	/**
	 * Set once, by the first close, and never reset; once true, checkOpen fails on every guarded
	 * call.
	 */
	private boolean closed;
	/**
	 * Static, so every connection in the JVM draws bulk job numbers from one counter; the first
	 * number handed out is 1.
	 */
	private static final AtomicLong bulkIds = new AtomicLong();

	public BaseConnection(ImplConnection implConnection, ExceptionFactory exceptions) {
		this.implConnection = implConnection;
		this.exceptions = exceptions;
		this.warnings = new Warnings(exceptions);
	}

	public ExceptionFactory getExceptionFactory() {
		return exceptions;
	}

	/**
	 * Fails with message 6202, argument "Connection" and SQL state 08003 (connection does not
	 * exist).
	 */
	void checkOpen() throws SQLException {
		if (closed)
			throw exceptions.create(6202, new String[] {"Connection"}, "08003", null);
	}

	synchronized void register(BaseStatement statement) {
		statements.add(statement);
	}

	/**
	 * Removes the first entry equal to the statement; unregistering a statement that is not in the
	 * list changes nothing.
	 */
	synchronized void unregister(BaseStatement statement) {
		statements.remove(statement);
	}

	public Statement createStatement() throws SQLException {
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * The closed check comes first, so a closed connection reports 08003 even when the requested
	 * kind is also unsupported.
	 */
	public Statement createStatement(int type, int concurrency) throws SQLException {
		checkOpen();
		checkResultSetKind(type, concurrency);
		return new BaseStatement(this);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * The statement is parsed and prepared inside the BasePreparedStatement constructor, so SQL
	 * errors surface here rather than at execute.
	 */
	public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
		checkOpen();
		checkResultSetKind(type, concurrency);
		return new BasePreparedStatement(this, sql);
	}

	private static void checkResultSetKind(int type, int concurrency) throws SQLException {
		// Both values must match. For example, TYPE_SCROLL_INSENSITIVE with CONCUR_READ_ONLY is
		// rejected.
		if (type != ResultSet.TYPE_FORWARD_ONLY || concurrency != ResultSet.CONCUR_READ_ONLY)
			throw notSupported("Connection: scrollable or updatable result sets");
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		checkOpen();
		return implConnection.getMetaData();
	}

	/**
	 * Closes the statements still open, then the product connection.
	 */
	public void close() throws SQLException {
		List<BaseStatement> open;
		// The flag is set and the list copied under the lock, so a second close returns at once
		// and cannot close the statements again.
		synchronized (this) {
			if (closed)
				return;
			closed = true;
			open = new ArrayList<>(statements);
		}
		try {
			// The loop runs over the copy, outside the lock, so a register or unregister call
			// during it does not change the list being walked.
			for (BaseStatement statement : open)
				statement.close();
		} finally {
			// In a finally block, so the product connection is closed even when a statement's
			// close throws; that exception still propagates afterwards.
			implConnection.close();
		}
	}

	public boolean isClosed() {
		// Does not call checkOpen, so it works after close; the same holds for isValid.
		return closed;
	}

	public boolean isValid(int timeout) {
		// The timeout is ignored and nothing is sent to the server; the result is simply true
		// until close.
		return !closed;
	}

	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		return warnings.getWarning();
	}

	public void clearWarnings() throws SQLException {
		checkOpen();
		warnings.clear();
	}

	public boolean getAutoCommit() throws SQLException {
		checkOpen();
		// Always true; setAutoCommit(true) is therefore accepted and does nothing, while false is
		// rejected.
		return true;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		checkOpen();
		if (!autoCommit)
			throw notSupported("Connection.setAutoCommit(false)");
	}

	// Catalogs are not used; serves Connection and BaseConnectionInternal.
	public void setCatalog(String catalog) throws SQLException {
		// The catalog name is ignored; only the closed check can fail.
		checkOpen();
	}

	public String getCatalog() throws SQLException {
		checkOpen();
		return null;
	}

	public String getSchema() throws SQLException {
		checkOpen();
		// The schema is the "keyspacename" connection property; null when that property is not
		// set. setSchema is not supported, so it cannot be changed here.
		return implConnection.properties.getProperty("keyspacename");
	}

	public int getTransactionIsolation() throws SQLException {
		checkOpen();
		// TRANSACTION_NONE agrees with commit, rollback and savepoints all being unsupported.
		return Connection.TRANSACTION_NONE;
	}

	public boolean isReadOnly() throws SQLException {
		checkOpen();
		return false;
	}

	public String nativeSQL(String sql) throws SQLException {
		checkOpen();
		// The SQL is returned unchanged.
		return sql;
	}

	public int getHoldability() throws SQLException {
		checkOpen();
		// Fixed; setHoldability is not supported.
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public boolean isWrapperFor(Class<?> iface) {
		return WrapperHelper.isWrapperFor(iface, this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return WrapperHelper.unwrapOrFail(iface, this);
	}

	public Connection getConnection() {
		return this;
	}

	public DDBulkLoad getBulkLoad() throws SQLException {
		checkOpen();
		// Each call makes a new bulk load object from the product connection.
		return implConnection.createBulkLoad();
	}

	/**
	 * The number of a new bulk load job, unique in this JVM.
	 */
	public long nextBulkId() {
		// incrementAndGet is atomic, so connections on different threads never get the same
		// number.
		return bulkIds.incrementAndGet();
	}

	public int[] getPorts() throws SQLException {
		checkOpen();
		return implConnection.getPorts();
	}

	// Not supported
	public Map<String, Class<?>> getTypeMap() throws SQLException { throw notSupported("Connection.getTypeMap"); }
	public void abort(java.util.concurrent.Executor p0) throws SQLException { throw notSupported("Connection.abort"); }
	public void commit() throws SQLException { throw notSupported("Connection.commit"); }
	public Array createArrayOf(String p0, Object[] p1) throws SQLException { throw notSupported("Connection.createArrayOf"); }
	public Blob createBlob() throws SQLException { throw notSupported("Connection.createBlob"); }
	public Clob createClob() throws SQLException { throw notSupported("Connection.createClob"); }
	public NClob createNClob() throws SQLException { throw notSupported("Connection.createNClob"); }
	public SQLXML createSQLXML() throws SQLException { throw notSupported("Connection.createSQLXML"); }
	/**
	 * Rejected even for forward-only, read-only statements, because the holdability argument
	 * cannot be set.
	 */
	public Statement createStatement(int p0, int p1, int p2) throws SQLException { throw notSupported("Connection.createStatement"); }
	public Struct createStruct(String p0, Object[] p1) throws SQLException { throw notSupported("Connection.createStruct"); }
	public Properties getClientInfo() throws SQLException { throw notSupported("Connection.getClientInfo"); }
	public String getClientInfo(String p0) throws SQLException { throw notSupported("Connection.getClientInfo"); }
	public int getNetworkTimeout() throws SQLException { throw notSupported("Connection.getNetworkTimeout"); }
	public CallableStatement prepareCall(String p0) throws SQLException { throw notSupported("Connection.prepareCall"); }
	public CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException { throw notSupported("Connection.prepareCall"); }
	public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException { throw notSupported("Connection.prepareCall"); }
	public PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException { throw notSupported("Connection.prepareStatement"); }
	public PreparedStatement prepareStatement(String p0, int p1) throws SQLException { throw notSupported("Connection.prepareStatement"); }
	public PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException { throw notSupported("Connection.prepareStatement"); }
	public PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException { throw notSupported("Connection.prepareStatement"); }
	public void releaseSavepoint(Savepoint p0) throws SQLException { throw notSupported("Connection.releaseSavepoint"); }
	public void rollback() throws SQLException { throw notSupported("Connection.rollback"); }
	public void rollback(Savepoint p0) throws SQLException { throw notSupported("Connection.rollback"); }
	/**
	 * The signature allows only SQLClientInfoException, so the usual notSupported error is
	 * converted by clientInfoNotSupported.
	 */
	public void setClientInfo(Properties p0) throws SQLClientInfoException { throw clientInfoNotSupported(); }
	public void setClientInfo(String p0, String p1) throws SQLClientInfoException { throw clientInfoNotSupported(); }

	private static SQLClientInfoException clientInfoNotSupported() {
		SQLException e = notSupported("Connection.setClientInfo");
		// Keeps the message, SQL state and error code of the notSupported error and chains it as
		// the cause; no failed-property map is given.
		return new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null, e);
	}
	public void setHoldability(int p0) throws SQLException { throw notSupported("Connection.setHoldability"); }
	public void setNetworkTimeout(java.util.concurrent.Executor p0, int p1) throws SQLException { throw notSupported("Connection.setNetworkTimeout"); }
	public void setReadOnly(boolean p0) throws SQLException { throw notSupported("Connection.setReadOnly"); }
	public Savepoint setSavepoint() throws SQLException { throw notSupported("Connection.setSavepoint"); }
	public Savepoint setSavepoint(String p0) throws SQLException { throw notSupported("Connection.setSavepoint"); }
	public void setSchema(String p0) throws SQLException { throw notSupported("Connection.setSchema"); }
	public void setTransactionIsolation(int p0) throws SQLException { throw notSupported("Connection.setTransactionIsolation"); }
	public void setTypeMap(Map<String, Class<?>> p0) throws SQLException { throw notSupported("Connection.setTypeMap"); }
}
