/*
 * Runs SQL text through an ImplStatement and exposes its outcome as a JDBC Statement. Each
 * execution closes the previous result, hands a ParsedStatement to the ImplStatement, runs it, and
 * then holds either one BaseResultSet or one update count. The statement and its result set call
 * each other: clearResults closes the set, and the set's close calls back into resultSetClosed,
 * which can close the statement under closeOnCompletion. Batches run their SQL one at a time
 * through executeUpdate.
 */
package com.ellefen.jdbc.cassandrabase;

import static com.ellefen.jdbc.cassandrabase.ExceptionFactory.notSupported;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The JDBC statement; the product's ImplStatement runs the SQL.
 */
public class BaseStatement implements Statement {
	final BaseConnection connection;
	final ImplStatement impl;
	final ExceptionFactory exceptions;
	/**
	 * The one open result set from the latest execution, or null; cleared before it is closed.
	 */
	private BaseResultSet resultSet;
	/**
	 * -1 means the latest execution gave no update count.
	 */
	private int updateCount = -1;
	private int maxRows;
	/**
	 * Package-visible because each new BaseResultSet copies it at construction.
	 */
	int fetchSize;
	private boolean closed;
	private boolean closeOnCompletion;
	private boolean poolable;
	private final List<String> batch = new ArrayList<>();

	/**
	 * The ImplStatement is created and initialised before registration, so the connection only
	 * learns of a statement that was built successfully.
	 */
	BaseStatement(BaseConnection connection) throws SQLException {
		this.connection = connection;
		this.exceptions = connection.exceptions;
		this.impl = connection.implConnection.createImplStatement();
		impl.init(exceptions);
		connection.register(this);
	}

	void checkOpen() throws SQLException {
		if (closed)
			throw exceptions.createException(6202, new String[] {"Statement"});
	}

	/**
	 * Closes the current result set without closing this statement.
	 */
	void clearResults() throws SQLException {
		// The field is cleared before the set is closed, so the set's callback to resultSetClosed
		// no longer matches and does not trigger closeOnCompletion while results are merely being
		// replaced.
		BaseResultSet rs = resultSet;
		resultSet = null;
		updateCount = -1;
		if (rs != null)
			rs.close();
	}

	/**
	 * Executes what the ImplStatement holds and takes up its result set or update count; the
	 * warnings of an earlier execution are cleared.
	 */
	void executeImpl() throws SQLException {
		// Old warnings are dropped and maxRows is handed over before each run, so a setMaxRows
		// made since the last run takes effect now.
		impl.warningHolder.clear();
		impl.maxRows = maxRows;
		impl.execute();
		// State 2 produces a result set and state 3 an update count; any other state leaves both
		// as clearResults left them, null and -1.
		int state = impl.consumeState();
		if (state == 2)
			resultSet = new BaseResultSet(this, impl.copy(), impl.bindParameters(null), exceptions);
		else if (state == 3)
			updateCount = impl.getUpdateCount();
	}

	/**
	 * The previous result is closed before the new SQL is set, so an execution never leaves an
	 * older result set open.
	 */
	private void run(String sql) throws SQLException {
		checkOpen();
		clearResults();
		impl.setStatement(new ParsedStatement(sql));
		executeImpl();
	}

	ResultSet queryResult() throws SQLException {
		if (resultSet == null)
			throw exceptions.createException(6207);
		return resultSet;
	}

	/**
	 * When the SQL produced rows, the set is closed before 6208 is thrown, so a query passed to
	 * executeUpdate leaves nothing open.
	 */
	int updateResult() throws SQLException {
		if (resultSet != null) {
			clearResults();
			throw exceptions.createException(6208);
		}
		return updateCount;
	}

	/**
	 * Only the current set counts; under closeOnCompletion the statement closes itself, and its
	 * own clearResults then finds nothing left to close.
	 */
	void resultSetClosed(BaseResultSet rs) throws SQLException {
		if (rs == resultSet) {
			resultSet = null;
			if (closeOnCompletion)
				close();
		}
	}

	public boolean execute(String sql) throws SQLException {
		run(sql);
		return resultSet != null;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		run(sql);
		return queryResult();
	}

	public int executeUpdate(String sql) throws SQLException {
		run(sql);
		return updateResult();
	}

	public ResultSet getResultSet() throws SQLException {
		checkOpen();
		return resultSet;
	}

	public int getUpdateCount() throws SQLException {
		checkOpen();
		return updateCount;
	}

	/**
	 * One execution yields at most one result, so this closes it, resets the update count and
	 * reports that no further result exists.
	 */
	public boolean getMoreResults() throws SQLException {
		checkOpen();
		clearResults();
		return false;
	}

	public void addBatch(String sql) throws SQLException {
		checkOpen();
		batch.add(sql);
	}

	public void clearBatch() throws SQLException {
		checkOpen();
		batch.clear();
	}

	/**
	 * Runs the batched statements one by one; a failure gives a BatchUpdateException with the
	 * counts of the statements before it.
	 */
	public int[] executeBatch() throws SQLException {
		// With three statements where the second fails, the BatchUpdateException carries one
		// count, the first's; a query in the batch fails through executeUpdate's 6208. The batch
		// is cleared in every case, and an empty batch returns an empty array.
		checkOpen();
		int counts[] = new int[batch.size()];
		try {
			for (int i = 0; i < counts.length; i++)
				try {
					counts[i] = executeUpdate(batch.get(i));
				} catch (SQLException e) {
					throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(),
						Arrays.copyOf(counts, i), e);
				}
		} finally {
			batch.clear();
		}
		return counts;
	}

	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		return impl.warningHolder.getWarning();
	}

	public void clearWarnings() throws SQLException {
		checkOpen();
		impl.warningHolder.clear();
	}

	/**
	 * The nested finally blocks make sure the ImplStatement is closed and the statement
	 * unregistered even when closing the result set or the ImplStatement throws.
	 */
	public void close() throws SQLException {
		if (closed)
			return;
		closed = true;
		try {
			clearResults();
		} finally {
			try {
				impl.close();
			} finally {
				connection.unregister(this);
			}
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public int getMaxRows() throws SQLException {
		checkOpen();
		return maxRows;
	}

	/**
	 * The value is not validated; it is passed to the ImplStatement at the start of each
	 * execution.
	 */
	public void setMaxRows(int max) throws SQLException {
		checkOpen();
		maxRows = max;
	}

	public int getFetchSize() throws SQLException {
		checkOpen();
		return fetchSize;
	}

	public void setFetchSize(int rows) throws SQLException {
		checkOpen();
		fetchSize = rows;
	}

	public int getFetchDirection() throws SQLException {
		checkOpen();
		return ResultSet.FETCH_FORWARD;
	}

	public int getResultSetType() throws SQLException {
		checkOpen();
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getResultSetConcurrency() throws SQLException {
		checkOpen();
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getResultSetHoldability() throws SQLException {
		checkOpen();
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public Connection getConnection() throws SQLException {
		checkOpen();
		return connection;
	}

	// The driver has no escape processing to switch.
	public void setEscapeProcessing(boolean enable) throws SQLException {
		checkOpen();
	}

	public int getQueryTimeout() throws SQLException {
		checkOpen();
		return 0;
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		checkOpen();
		// Zero, meaning no timeout, is accepted; any other value throws.
		if (seconds != 0)
			throw notSupported("Statement.setQueryTimeout");
	}

	/**
	 * Reports no limit; the matching setter throws.
	 */
	public int getMaxFieldSize() throws SQLException {
		checkOpen();
		return 0;
	}

	public void closeOnCompletion() throws SQLException {
		checkOpen();
		closeOnCompletion = true;
	}

	public boolean isCloseOnCompletion() throws SQLException {
		checkOpen();
		return closeOnCompletion;
	}

	public boolean isPoolable() throws SQLException {
		checkOpen();
		return poolable;
	}

	public void setPoolable(boolean poolable) throws SQLException {
		checkOpen();
		this.poolable = poolable;
	}

	public boolean isWrapperFor(Class<?> iface) {
		return WrapperHelper.isWrapperFor(iface, this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return WrapperHelper.unwrapOrFail(iface, this);
	}

	// Not supported
	public void cancel() throws SQLException { throw notSupported("Statement.cancel"); }
	public boolean execute(String p0, String[] p1) throws SQLException { throw notSupported("Statement.execute"); }
	public boolean execute(String p0, int p1) throws SQLException { throw notSupported("Statement.execute"); }
	public boolean execute(String p0, int[] p1) throws SQLException { throw notSupported("Statement.execute"); }
	public int executeUpdate(String p0, String[] p1) throws SQLException { throw notSupported("Statement.executeUpdate"); }
	public int executeUpdate(String p0, int p1) throws SQLException { throw notSupported("Statement.executeUpdate"); }
	public int executeUpdate(String p0, int[] p1) throws SQLException { throw notSupported("Statement.executeUpdate"); }
	public ResultSet getGeneratedKeys() throws SQLException { throw notSupported("Statement.getGeneratedKeys"); }
	public boolean getMoreResults(int p0) throws SQLException { throw notSupported("Statement.getMoreResults"); }
	public void setCursorName(String p0) throws SQLException { throw notSupported("Statement.setCursorName"); }
	public void setFetchDirection(int p0) throws SQLException { throw notSupported("Statement.setFetchDirection"); }
	public void setMaxFieldSize(int p0) throws SQLException { throw notSupported("Statement.setMaxFieldSize"); }
}
