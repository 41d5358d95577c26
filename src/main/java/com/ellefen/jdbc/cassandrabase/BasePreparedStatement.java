/*
 * The SQL is parsed into a ParsedStatement and prepared on impl when the statement is built. The
 * setters store each value in one ParameterSet, checking the 1-based index against the parsed
 * parameter count. execute hands that set to impl as a one-element batch. addBatch queues a copy
 * of it, and executeBatch passes all queued copies to impl at once. Parameters stay set after
 * execution until clearParameters, so a rerun needs only the changed values.
 */
package com.ellefen.jdbc.cassandrabase;

import static com.ellefen.jdbc.cassandrabase.ExceptionFactory.notSupported;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

/**
 * The JDBC prepared statement: the SQL is prepared once, then run with the parameters set, alone
 * or as a batch of parameter sets.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement {
	/**
	 * Gives the parameter count used by set and checkParameters, and the statement type used by
	 * getMetaData.
	 */
	private final ParsedStatement parsed;
	/**
	 * The current values, reused by every execute and copied by addBatch.
	 */
	private final ParameterSet parameters = new ParameterSet();
	/**
	 * One entry per addBatch call, in call order; emptied by clearBatch and by executeBatch.
	 */
	private final Vector<ParameterSet> batchRows = new Vector<>();

	BasePreparedStatement(BaseConnection connection, String sql) throws SQLException {
		super(connection);
		parsed = new ParsedStatement(sql);
		// If setting or preparing fails, the statement is closed before the error propagates,
		// since the caller never receives it and so cannot close it.
		try {
			impl.setStatement(parsed);
			impl.prepare();
		} catch (SQLException e) {
			close();
			throw e;
		}
	}

	private void set(int index, BaseData data) throws SQLException {
		checkOpen();
		// With two parameters, index 0 or 3 raises 6204 naming that index. A valid index replaces
		// any value set before.
		if (index < 1 || index > parsed.getParameterCount())
			throw exceptions.createException(6204, new String[] {String.valueOf(index)});
		parameters.getParameter(index).set(data);
	}

	private void checkParameters() throws SQLException {
		checkOpen();
		// The first unset parameter, counting from 1, raises 6205 with its number.
		for (int i = 1; i <= parsed.getParameterCount(); i++)
			if (!parameters.getParameter(i).isSet())
				throw exceptions.createException(6205, new String[] {String.valueOf(i)});
	}

	/**
	 * The SQL type is ignored; an empty BaseData holds null.
	 */
	public void setNull(int index, int sqlType) throws SQLException {
		set(index, new BaseData());
	}

	public void setBoolean(int index, boolean x) throws SQLException {
		set(index, new BaseData(x));
	}

	public void setByte(int index, byte x) throws SQLException {
		set(index, new BaseData(x));
	}

	public void setShort(int index, short x) throws SQLException {
		set(index, new BaseData(x));
	}

	public void setInt(int index, int x) throws SQLException {
		set(index, new BaseData(x));
	}

	public void setLong(int index, long x) throws SQLException {
		set(index, new BaseData(x));
	}

	public void setFloat(int index, float x) throws SQLException {
		set(index, new BaseData(x));
	}

	public void setDouble(int index, double x) throws SQLException {
		set(index, new BaseData(x));
	}

	public void setBigDecimal(int index, BigDecimal x) throws SQLException {
		set(index, new BaseData(x));
	}

	/**
	 * BaseCharacterData makes the value report data type 18; setObject wraps a String the same
	 * way, so both paths give the same holder.
	 */
	public void setString(int index, String x) throws SQLException {
		set(index, new BaseCharacterData(x));
	}

	/**
	 * BaseData keeps the array reference, so changes to the array before execution show up in the
	 * value sent.
	 */
	public void setBytes(int index, byte x[]) throws SQLException {
		set(index, new BaseData(x));
	}

	public void setDate(int index, Date x) throws SQLException {
		set(index, new BaseData(x));
	}

	public void setTime(int index, Time x) throws SQLException {
		set(index, new BaseData(x));
	}

	public void setTimestamp(int index, Timestamp x) throws SQLException {
		set(index, new BaseData(x));
	}

	// The statement converts each value to its parameter's type when it runs.
	public void setObject(int index, Object x) throws SQLException {
		set(index, (x instanceof String) ? new BaseCharacterData((String) x) : new BaseData(x));
	}

	/**
	 * The target type and scale are ignored; the value is held as given.
	 */
	public void setObject(int index, Object x, int targetSqlType) throws SQLException {
		setObject(index, x);
	}

	public void setObject(int index, Object x, int targetSqlType, int scale) throws SQLException {
		setObject(index, x);
	}

	public void clearParameters() throws SQLException {
		checkOpen();
		parameters.clear();
	}

	public boolean execute() throws SQLException {
		// All parameters must be set before any earlier results are cleared.
		checkParameters();
		clearResults();
		impl.batchParameters = new Vector<>();
		// The live parameter set goes to impl, not a copy, as a batch of one.
		impl.batchParameters.add(parameters);
		executeImpl();
		return getResultSet() != null;
	}

	public ResultSet executeQuery() throws SQLException {
		// queryResult and updateResult read the result that execute just produced.
		execute();
		return queryResult();
	}

	public int executeUpdate() throws SQLException {
		execute();
		return updateResult();
	}

	public void addBatch() throws SQLException {
		// Same check as execute, so an incomplete set is rejected when it is added, not when the
		// batch runs.
		checkParameters();
		batchRows.add(parameters.copy());
	}

	@Override
	public void clearBatch() throws SQLException {
		checkOpen();
		batchRows.clear();
	}

	/**
	 * Runs the statement once per batched parameter set; the engine's failures come as a
	 * BatchUpdateException.
	 */
	@Override
	public int[] executeBatch() throws SQLException {
		checkOpen();
		clearResults();
		// An empty batch returns a zero-length array without calling impl.
		if (batchRows.isEmpty())
			return new int[0];
		impl.warningHolder.clear();
		impl.batchParameters = new Vector<>(batchRows);
		// The queue is emptied before impl runs, so after a failed batch nothing remains queued
		// for a retry.
		batchRows.clear();
		impl.executeBatch();
		return impl.getBatchCounts();
	}

	/**
	 * The columns of a query's rows, known from the prepare; null for other statements.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		// Only statement type 1 (a query) has row columns; other statements get null.
		if (parsed.getStatementType() != 1)
			return null;
		return new BaseResultSetMetaData(impl.bindParameters(null), connection.implConnection, exceptions);
	}

	// The SQL of a prepared statement is fixed.
	@Override
	public boolean execute(String sql) throws SQLException {
		// These overrides block the SQL-taking forms inherited from BaseStatement, since the
		// prepared SQL cannot be replaced.
		throw notSupported("PreparedStatement.execute(String)");
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		throw notSupported("PreparedStatement.executeQuery(String)");
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		throw notSupported("PreparedStatement.executeUpdate(String)");
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		throw notSupported("PreparedStatement.addBatch(String)");
	}

	// Not supported
	public ParameterMetaData getParameterMetaData() throws SQLException { throw notSupported("PreparedStatement.getParameterMetaData"); }
	public void setArray(int p0, Array p1) throws SQLException { throw notSupported("PreparedStatement.setArray"); }
	public void setAsciiStream(int p0, InputStream p1) throws SQLException { throw notSupported("PreparedStatement.setAsciiStream"); }
	public void setAsciiStream(int p0, InputStream p1, int p2) throws SQLException { throw notSupported("PreparedStatement.setAsciiStream"); }
	public void setAsciiStream(int p0, InputStream p1, long p2) throws SQLException { throw notSupported("PreparedStatement.setAsciiStream"); }
	public void setBinaryStream(int p0, InputStream p1) throws SQLException { throw notSupported("PreparedStatement.setBinaryStream"); }
	public void setBinaryStream(int p0, InputStream p1, int p2) throws SQLException { throw notSupported("PreparedStatement.setBinaryStream"); }
	public void setBinaryStream(int p0, InputStream p1, long p2) throws SQLException { throw notSupported("PreparedStatement.setBinaryStream"); }
	public void setBlob(int p0, Blob p1) throws SQLException { throw notSupported("PreparedStatement.setBlob"); }
	public void setBlob(int p0, InputStream p1) throws SQLException { throw notSupported("PreparedStatement.setBlob"); }
	public void setBlob(int p0, InputStream p1, long p2) throws SQLException { throw notSupported("PreparedStatement.setBlob"); }
	public void setCharacterStream(int p0, Reader p1) throws SQLException { throw notSupported("PreparedStatement.setCharacterStream"); }
	public void setCharacterStream(int p0, Reader p1, int p2) throws SQLException { throw notSupported("PreparedStatement.setCharacterStream"); }
	public void setCharacterStream(int p0, Reader p1, long p2) throws SQLException { throw notSupported("PreparedStatement.setCharacterStream"); }
	public void setClob(int p0, Clob p1) throws SQLException { throw notSupported("PreparedStatement.setClob"); }
	public void setClob(int p0, Reader p1) throws SQLException { throw notSupported("PreparedStatement.setClob"); }
	public void setClob(int p0, Reader p1, long p2) throws SQLException { throw notSupported("PreparedStatement.setClob"); }
	/**
	 * The Calendar forms of setDate, setTime and setTimestamp are unsupported; the forms without a
	 * Calendar store the value as given.
	 */
	public void setDate(int p0, Date p1, Calendar p2) throws SQLException { throw notSupported("PreparedStatement.setDate"); }
	public void setNCharacterStream(int p0, Reader p1) throws SQLException { throw notSupported("PreparedStatement.setNCharacterStream"); }
	public void setNCharacterStream(int p0, Reader p1, long p2) throws SQLException { throw notSupported("PreparedStatement.setNCharacterStream"); }
	public void setNClob(int p0, NClob p1) throws SQLException { throw notSupported("PreparedStatement.setNClob"); }
	public void setNClob(int p0, Reader p1) throws SQLException { throw notSupported("PreparedStatement.setNClob"); }
	public void setNClob(int p0, Reader p1, long p2) throws SQLException { throw notSupported("PreparedStatement.setNClob"); }
	public void setNString(int p0, String p1) throws SQLException { throw notSupported("PreparedStatement.setNString"); }
	/**
	 * Only the two-argument setNull is supported.
	 */
	public void setNull(int p0, int p1, String p2) throws SQLException { throw notSupported("PreparedStatement.setNull"); }
	public void setRef(int p0, Ref p1) throws SQLException { throw notSupported("PreparedStatement.setRef"); }
	public void setRowId(int p0, RowId p1) throws SQLException { throw notSupported("PreparedStatement.setRowId"); }
	public void setSQLXML(int p0, SQLXML p1) throws SQLException { throw notSupported("PreparedStatement.setSQLXML"); }
	public void setTime(int p0, Time p1, Calendar p2) throws SQLException { throw notSupported("PreparedStatement.setTime"); }
	public void setTimestamp(int p0, Timestamp p1, Calendar p2) throws SQLException { throw notSupported("PreparedStatement.setTimestamp"); }
	public void setURL(int p0, URL p1) throws SQLException { throw notSupported("PreparedStatement.setURL"); }
	public void setUnicodeStream(int p0, InputStream p1, int p2) throws SQLException { throw notSupported("PreparedStatement.setUnicodeStream"); }
}
