/*
 * Presents the rows of an ImplResultSet as a forward-only, read-only JDBC ResultSet. next() asks
 * the ImplResultSet for the next row using the current fetch size and records whether a row is now
 * current. Each typed getter goes through column(), which checks that the set is open, the index
 * is in range and a row is current, then fetches the BaseData and records its nullness for
 * wasNull(). The label getters first turn the label into an index through findColumn. close()
 * marks the set closed, releases the ImplResultSet and tells the owning statement, which may then
 * close itself; scrolling, updating, streams, LOBs and calendar variants throw notSupported.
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The JDBC result set, forward-only and read-only, over the rows of an ImplResultSet.
 */
public class BaseResultSet implements ResultSet {
	/**
	 * Statement that produced these rows; may be null, which the constructor, getMetaData and
	 * close all allow for, and then getStatement returns null.
	 */
	private final BaseStatement owner;
	/**
	 * Supplies the rows and the column values; it is closed once, from close().
	 */
	private final ImplResultSet impl;
	/**
	 * Column descriptors; getCount(1) fixes the valid column indexes as 1 through that count, for
	 * both the range check and findColumn.
	 */
	private final ColumnList columns;
	private final ExceptionFactory exceptions;
	/**
	 * Rows requested per call to impl.next; it starts as the owner's value and is changed
	 * afterwards only through this object's setFetchSize.
	 */
	private int fetchSize;
	/**
	 * True only while next() has most recently returned true and the set is not closed; column()
	 * refuses any read while it is false.
	 */
	private boolean onRow;
	/**
	 * Nullness of the value most recently read through column(); next() does not reset it, so it
	 * keeps describing the last read until another column is read.
	 */
	private boolean wasNull;
	private boolean closed;

	/**
	 * Builds the result set for one execution; the owner's fetch size is copied now, not read
	 * later.
	 */
	public BaseResultSet(BaseStatement owner, ImplResultSet impl, ColumnList columns, ExceptionFactory exceptions) {
		this.owner = owner;
		this.impl = impl;
		this.columns = columns;
		this.exceptions = exceptions;
		// With a statement whose fetch size is 100, this set starts at 100, and a later
		// setFetchSize on the statement leaves it at 100; with no owner it starts at 0.
		this.fetchSize = (owner == null) ? 0 : owner.fetchSize;
	}

	/**
	 * Throws error 6202 naming ResultSet; the public methods that read or change state call it
	 * first, so a closed set fails before the ImplResultSet is touched.
	 */
	private void checkOpen() throws SQLException {
		if (closed)
			throw exceptions.createException(6202, new String[] {"ResultSet"});
	}

	/**
	 * Moves to the next row; the ImplResultSet decides whether one exists, and the answer is kept
	 * in onRow so that reads after the last row fail with 6210.
	 */
	public boolean next() throws SQLException {
		checkOpen();
		onRow = impl.next(fetchSize);
		return onRow;
	}

	/**
	 * The value of a column of the current row; wasNull() then tells whether it is null.
	 */
	private BaseData column(int index) throws SQLException {
		// The checks run in this order: closed (6202), index range (6203), current row (6210).
		// With 3 columns, index 4 therefore reports 6203 even before the first next(), and index 0
		// is always out of range.
		checkOpen();
		if (index < 1 || index > columns.getCount(1))
			throw exceptions.createException(6203, new String[] {String.valueOf(index)});
		if (!onRow)
			throw exceptions.createException(6210);
		// The value is fetched fresh from the ImplResultSet on every read; nothing is cached here.
		BaseData data = impl.getColumnData(index, index);
		// wasNull is set before the typed conversion in the caller runs, so it reflects this value
		// even when that conversion then throws.
		wasNull = data.isNull();
		return data;
	}

	public boolean wasNull() throws SQLException {
		checkOpen();
		return wasNull;
	}

	/**
	 * Linear scan in column order with a case-insensitive compare; when labels repeat, the first
	 * match wins, and no match throws 6209 with the label. A null label throws
	 * NullPointerException from the equalsIgnoreCase call.
	 */
	public int findColumn(String label) throws SQLException {
		checkOpen();
		for (int i = 1; i <= columns.getCount(1); i++)
			if (label.equalsIgnoreCase(columns.getColumn(i).label))
				return i;
		throw exceptions.createException(6209, new String[] {label});
	}

	public String getString(int index) throws SQLException {
		// The conversion to String belongs to BaseData; a null column value leaves wasNull() true.
		return column(index).getString(Integer.MAX_VALUE, exceptions);
	}

	public boolean getBoolean(int index) throws SQLException {
		return column(index).getBoolean(exceptions);
	}

	public byte getByte(int index) throws SQLException {
		// Read as a long and narrowed by a cast, which keeps only the low 8 bits: a stored 300
		// comes back as 44 with no error.
		return (byte) column(index).getLong(exceptions);
	}

	public short getShort(int index) throws SQLException {
		// Same narrowing as getByte, keeping the low 16 bits: a stored 70000 comes back as 4464.
		return (short) column(index).getLong(exceptions);
	}

	public int getInt(int index) throws SQLException {
		// Unlike getByte and getShort, this uses BaseData's own int conversion rather than casting
		// a long.
		return column(index).getInt(exceptions);
	}

	public long getLong(int index) throws SQLException {
		return column(index).getLong(exceptions);
	}

	public float getFloat(int index) throws SQLException {
		// Read as a double and narrowed; a value beyond float range, such as 1e40, becomes
		// Float.POSITIVE_INFINITY without an error.
		return (float) column(index).getDouble(exceptions);
	}

	public double getDouble(int index) throws SQLException {
		return column(index).getDouble(exceptions);
	}

	public BigDecimal getBigDecimal(int index) throws SQLException {
		return column(index).getBigDecimal(exceptions);
	}

	public byte[] getBytes(int index) throws SQLException {
		return column(index).getBytes(Integer.MAX_VALUE, exceptions);
	}

	public Date getDate(int index) throws SQLException {
		return column(index).getDate(null, exceptions);
	}

	public Time getTime(int index) throws SQLException {
		return column(index).getTime(exceptions);
	}

	public Timestamp getTimestamp(int index) throws SQLException {
		return column(index).getTimestamp(exceptions);
	}

	public Object getObject(int index) throws SQLException {
		return column(index).getObject(-1, exceptions);
	}

	/**
	 * Each label getter resolves the label again on every call by scanning the columns, then
	 * delegates to the index getter, so every rule of the index form applies; over many rows,
	 * calling findColumn once and using the index avoids the repeated scan.
	 */
	public String getString(String label) throws SQLException {
		return getString(findColumn(label));
	}

	public boolean getBoolean(String label) throws SQLException {
		return getBoolean(findColumn(label));
	}

	public byte getByte(String label) throws SQLException {
		return getByte(findColumn(label));
	}

	public short getShort(String label) throws SQLException {
		return getShort(findColumn(label));
	}

	public int getInt(String label) throws SQLException {
		return getInt(findColumn(label));
	}

	public long getLong(String label) throws SQLException {
		return getLong(findColumn(label));
	}

	public float getFloat(String label) throws SQLException {
		return getFloat(findColumn(label));
	}

	public double getDouble(String label) throws SQLException {
		return getDouble(findColumn(label));
	}

	public BigDecimal getBigDecimal(String label) throws SQLException {
		return getBigDecimal(findColumn(label));
	}

	public byte[] getBytes(String label) throws SQLException {
		return getBytes(findColumn(label));
	}

	public Date getDate(String label) throws SQLException {
		return getDate(findColumn(label));
	}

	public Time getTime(String label) throws SQLException {
		return getTime(findColumn(label));
	}

	public Timestamp getTimestamp(String label) throws SQLException {
		return getTimestamp(findColumn(label));
	}

	public Object getObject(String label) throws SQLException {
		return getObject(findColumn(label));
	}

	/**
	 * Builds a new metadata object on each call over the same column list; the connection's
	 * ImplConnection is passed only when there is an owner, and without it column type names come
	 * only from the descriptors.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		return new BaseResultSetMetaData(columns, (owner == null) ? null : owner.connection.implConnection,
			exceptions);
	}

	/**
	 * Releases the rows once; with closeOnCompletion the statement closes too.
	 */
	public void close() throws SQLException {
		// A second close returns at once, so close is idempotent.
		if (closed)
			return;
		// The flag is set before impl.close so that, even if releasing the rows throws, this set
		// still counts as closed and refuses further reads.
		closed = true;
		onRow = false;
		try {
			impl.close();
		} finally {
			if (owner != null)
				owner.resultSetClosed(this);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	// Rows carry no warnings of their own.
	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		return null;
	}

	/**
	 * Nothing to clear; the call only verifies that the set is open.
	 */
	public void clearWarnings() throws SQLException {
		checkOpen();
	}

	/**
	 * Returns null when the set was built without an owner.
	 */
	public Statement getStatement() throws SQLException {
		checkOpen();
		return owner;
	}

	public int getType() throws SQLException {
		checkOpen();
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException {
		checkOpen();
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		checkOpen();
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public int getFetchDirection() throws SQLException {
		checkOpen();
		return ResultSet.FETCH_FORWARD;
	}

	/**
	 * Reports this set's own value, which may differ from the statement's if either was changed
	 * after the set was created.
	 */
	public int getFetchSize() throws SQLException {
		checkOpen();
		return fetchSize;
	}

	/**
	 * The value is stored as given and used from the next call to next(); rows already fetched are
	 * not affected.
	 */
	public void setFetchSize(int rows) throws SQLException {
		checkOpen();
		fetchSize = rows;
	}

	/**
	 * Both wrapper methods delegate to WrapperHelper with this object as the candidate.
	 */
	public boolean isWrapperFor(Class<?> iface) {
		return WrapperHelper.isWrapperFor(iface, this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return WrapperHelper.unwrapOrFail(iface, this);
	}

	// Not supported
	public <T> T getObject(String p0, Class<T> p1) throws SQLException { throw notSupported("ResultSet.getObject"); }
	public <T> T getObject(int p0, Class<T> p1) throws SQLException { throw notSupported("ResultSet.getObject"); }
	/**
	 * Only next() moves the cursor; every other positioning call throws, matching the
	 * TYPE_FORWARD_ONLY that getType reports.
	 */
	public boolean absolute(int p0) throws SQLException { throw notSupported("ResultSet.absolute"); }
	public void afterLast() throws SQLException { throw notSupported("ResultSet.afterLast"); }
	public void beforeFirst() throws SQLException { throw notSupported("ResultSet.beforeFirst"); }
	public void cancelRowUpdates() throws SQLException { throw notSupported("ResultSet.cancelRowUpdates"); }
	public void deleteRow() throws SQLException { throw notSupported("ResultSet.deleteRow"); }
	public boolean first() throws SQLException { throw notSupported("ResultSet.first"); }
	public Array getArray(String p0) throws SQLException { throw notSupported("ResultSet.getArray"); }
	public Array getArray(int p0) throws SQLException { throw notSupported("ResultSet.getArray"); }
	/**
	 * Stream and LOB getters throw; column data is available only through the plain typed getters
	 * above.
	 */
	public InputStream getAsciiStream(String p0) throws SQLException { throw notSupported("ResultSet.getAsciiStream"); }
	public InputStream getAsciiStream(int p0) throws SQLException { throw notSupported("ResultSet.getAsciiStream"); }
	/**
	 * The scale-taking getBigDecimal throws, while the one-argument getBigDecimal is supported.
	 */
	public BigDecimal getBigDecimal(String p0, int p1) throws SQLException { throw notSupported("ResultSet.getBigDecimal"); }
	public BigDecimal getBigDecimal(int p0, int p1) throws SQLException { throw notSupported("ResultSet.getBigDecimal"); }
	public InputStream getBinaryStream(String p0) throws SQLException { throw notSupported("ResultSet.getBinaryStream"); }
	public InputStream getBinaryStream(int p0) throws SQLException { throw notSupported("ResultSet.getBinaryStream"); }
	public Blob getBlob(String p0) throws SQLException { throw notSupported("ResultSet.getBlob"); }
	public Blob getBlob(int p0) throws SQLException { throw notSupported("ResultSet.getBlob"); }
	public Reader getCharacterStream(String p0) throws SQLException { throw notSupported("ResultSet.getCharacterStream"); }
	public Reader getCharacterStream(int p0) throws SQLException { throw notSupported("ResultSet.getCharacterStream"); }
	public Clob getClob(String p0) throws SQLException { throw notSupported("ResultSet.getClob"); }
	public Clob getClob(int p0) throws SQLException { throw notSupported("ResultSet.getClob"); }
	public String getCursorName() throws SQLException { throw notSupported("ResultSet.getCursorName"); }
	/**
	 * Calendar variants throw; only the plain getDate, getTime and getTimestamp are supported.
	 */
	public Date getDate(String p0, Calendar p1) throws SQLException { throw notSupported("ResultSet.getDate"); }
	public Date getDate(int p0, Calendar p1) throws SQLException { throw notSupported("ResultSet.getDate"); }
	public Reader getNCharacterStream(String p0) throws SQLException { throw notSupported("ResultSet.getNCharacterStream"); }
	public Reader getNCharacterStream(int p0) throws SQLException { throw notSupported("ResultSet.getNCharacterStream"); }
	public NClob getNClob(String p0) throws SQLException { throw notSupported("ResultSet.getNClob"); }
	public NClob getNClob(int p0) throws SQLException { throw notSupported("ResultSet.getNClob"); }
	public String getNString(String p0) throws SQLException { throw notSupported("ResultSet.getNString"); }
	public String getNString(int p0) throws SQLException { throw notSupported("ResultSet.getNString"); }
	public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException { throw notSupported("ResultSet.getObject"); }
	public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException { throw notSupported("ResultSet.getObject"); }
	public Ref getRef(String p0) throws SQLException { throw notSupported("ResultSet.getRef"); }
	public Ref getRef(int p0) throws SQLException { throw notSupported("ResultSet.getRef"); }
	/**
	 * The set keeps no row number, so getRow and the isFirst and isLast style queries throw.
	 */
	public int getRow() throws SQLException { throw notSupported("ResultSet.getRow"); }
	public RowId getRowId(String p0) throws SQLException { throw notSupported("ResultSet.getRowId"); }
	public RowId getRowId(int p0) throws SQLException { throw notSupported("ResultSet.getRowId"); }
	public SQLXML getSQLXML(String p0) throws SQLException { throw notSupported("ResultSet.getSQLXML"); }
	public SQLXML getSQLXML(int p0) throws SQLException { throw notSupported("ResultSet.getSQLXML"); }
	public Time getTime(String p0, Calendar p1) throws SQLException { throw notSupported("ResultSet.getTime"); }
	public Time getTime(int p0, Calendar p1) throws SQLException { throw notSupported("ResultSet.getTime"); }
	public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException { throw notSupported("ResultSet.getTimestamp"); }
	public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException { throw notSupported("ResultSet.getTimestamp"); }
	public URL getURL(String p0) throws SQLException { throw notSupported("ResultSet.getURL"); }
	public URL getURL(int p0) throws SQLException { throw notSupported("ResultSet.getURL"); }
	public InputStream getUnicodeStream(String p0) throws SQLException { throw notSupported("ResultSet.getUnicodeStream"); }
	public InputStream getUnicodeStream(int p0) throws SQLException { throw notSupported("ResultSet.getUnicodeStream"); }
	/**
	 * Inserting, updating and deleting rows all throw, matching the CONCUR_READ_ONLY that
	 * getConcurrency reports.
	 */
	public void insertRow() throws SQLException { throw notSupported("ResultSet.insertRow"); }
	public boolean isAfterLast() throws SQLException { throw notSupported("ResultSet.isAfterLast"); }
	public boolean isBeforeFirst() throws SQLException { throw notSupported("ResultSet.isBeforeFirst"); }
	public boolean isFirst() throws SQLException { throw notSupported("ResultSet.isFirst"); }
	public boolean isLast() throws SQLException { throw notSupported("ResultSet.isLast"); }
	public boolean last() throws SQLException { throw notSupported("ResultSet.last"); }
	public void moveToCurrentRow() throws SQLException { throw notSupported("ResultSet.moveToCurrentRow"); }
	public void moveToInsertRow() throws SQLException { throw notSupported("ResultSet.moveToInsertRow"); }
	public boolean previous() throws SQLException { throw notSupported("ResultSet.previous"); }
	public void refreshRow() throws SQLException { throw notSupported("ResultSet.refreshRow"); }
	public boolean relative(int p0) throws SQLException { throw notSupported("ResultSet.relative"); }
	public boolean rowDeleted() throws SQLException { throw notSupported("ResultSet.rowDeleted"); }
	public boolean rowInserted() throws SQLException { throw notSupported("ResultSet.rowInserted"); }
	public boolean rowUpdated() throws SQLException { throw notSupported("ResultSet.rowUpdated"); }
	/**
	 * Throws even for FETCH_FORWARD, although getFetchDirection reports that direction.
	 */
	public void setFetchDirection(int p0) throws SQLException { throw notSupported("ResultSet.setFetchDirection"); }
	/**
	 * Every update method throws regardless of its arguments; none of them checks whether the set
	 * is open.
	 */
	public void updateArray(String p0, Array p1) throws SQLException { throw notSupported("ResultSet.updateArray"); }
	public void updateArray(int p0, Array p1) throws SQLException { throw notSupported("ResultSet.updateArray"); }
	public void updateAsciiStream(String p0, InputStream p1) throws SQLException { throw notSupported("ResultSet.updateAsciiStream"); }
	public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException { throw notSupported("ResultSet.updateAsciiStream"); }
	public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException { throw notSupported("ResultSet.updateAsciiStream"); }
	public void updateAsciiStream(int p0, InputStream p1) throws SQLException { throw notSupported("ResultSet.updateAsciiStream"); }
	public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException { throw notSupported("ResultSet.updateAsciiStream"); }
	public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException { throw notSupported("ResultSet.updateAsciiStream"); }
	public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException { throw notSupported("ResultSet.updateBigDecimal"); }
	public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException { throw notSupported("ResultSet.updateBigDecimal"); }
	public void updateBinaryStream(String p0, InputStream p1) throws SQLException { throw notSupported("ResultSet.updateBinaryStream"); }
	public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException { throw notSupported("ResultSet.updateBinaryStream"); }
	public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException { throw notSupported("ResultSet.updateBinaryStream"); }
	public void updateBinaryStream(int p0, InputStream p1) throws SQLException { throw notSupported("ResultSet.updateBinaryStream"); }
	public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException { throw notSupported("ResultSet.updateBinaryStream"); }
	public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException { throw notSupported("ResultSet.updateBinaryStream"); }
	public void updateBlob(String p0, Blob p1) throws SQLException { throw notSupported("ResultSet.updateBlob"); }
	public void updateBlob(String p0, InputStream p1) throws SQLException { throw notSupported("ResultSet.updateBlob"); }
	public void updateBlob(String p0, InputStream p1, long p2) throws SQLException { throw notSupported("ResultSet.updateBlob"); }
	public void updateBlob(int p0, Blob p1) throws SQLException { throw notSupported("ResultSet.updateBlob"); }
	public void updateBlob(int p0, InputStream p1) throws SQLException { throw notSupported("ResultSet.updateBlob"); }
	public void updateBlob(int p0, InputStream p1, long p2) throws SQLException { throw notSupported("ResultSet.updateBlob"); }
	public void updateBoolean(String p0, boolean p1) throws SQLException { throw notSupported("ResultSet.updateBoolean"); }
	public void updateBoolean(int p0, boolean p1) throws SQLException { throw notSupported("ResultSet.updateBoolean"); }
	public void updateByte(String p0, byte p1) throws SQLException { throw notSupported("ResultSet.updateByte"); }
	public void updateByte(int p0, byte p1) throws SQLException { throw notSupported("ResultSet.updateByte"); }
	public void updateBytes(String p0, byte[] p1) throws SQLException { throw notSupported("ResultSet.updateBytes"); }
	public void updateBytes(int p0, byte[] p1) throws SQLException { throw notSupported("ResultSet.updateBytes"); }
	public void updateCharacterStream(String p0, Reader p1) throws SQLException { throw notSupported("ResultSet.updateCharacterStream"); }
	public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException { throw notSupported("ResultSet.updateCharacterStream"); }
	public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException { throw notSupported("ResultSet.updateCharacterStream"); }
	public void updateCharacterStream(int p0, Reader p1) throws SQLException { throw notSupported("ResultSet.updateCharacterStream"); }
	public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException { throw notSupported("ResultSet.updateCharacterStream"); }
	public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException { throw notSupported("ResultSet.updateCharacterStream"); }
	public void updateClob(String p0, Clob p1) throws SQLException { throw notSupported("ResultSet.updateClob"); }
	public void updateClob(String p0, Reader p1) throws SQLException { throw notSupported("ResultSet.updateClob"); }
	public void updateClob(String p0, Reader p1, long p2) throws SQLException { throw notSupported("ResultSet.updateClob"); }
	public void updateClob(int p0, Clob p1) throws SQLException { throw notSupported("ResultSet.updateClob"); }
	public void updateClob(int p0, Reader p1) throws SQLException { throw notSupported("ResultSet.updateClob"); }
	public void updateClob(int p0, Reader p1, long p2) throws SQLException { throw notSupported("ResultSet.updateClob"); }
	public void updateDate(String p0, Date p1) throws SQLException { throw notSupported("ResultSet.updateDate"); }
	public void updateDate(int p0, Date p1) throws SQLException { throw notSupported("ResultSet.updateDate"); }
	public void updateDouble(String p0, double p1) throws SQLException { throw notSupported("ResultSet.updateDouble"); }
	public void updateDouble(int p0, double p1) throws SQLException { throw notSupported("ResultSet.updateDouble"); }
	public void updateFloat(String p0, float p1) throws SQLException { throw notSupported("ResultSet.updateFloat"); }
	public void updateFloat(int p0, float p1) throws SQLException { throw notSupported("ResultSet.updateFloat"); }
	public void updateInt(String p0, int p1) throws SQLException { throw notSupported("ResultSet.updateInt"); }
	public void updateInt(int p0, int p1) throws SQLException { throw notSupported("ResultSet.updateInt"); }
	public void updateLong(String p0, long p1) throws SQLException { throw notSupported("ResultSet.updateLong"); }
	public void updateLong(int p0, long p1) throws SQLException { throw notSupported("ResultSet.updateLong"); }
	public void updateNCharacterStream(String p0, Reader p1) throws SQLException { throw notSupported("ResultSet.updateNCharacterStream"); }
	public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException { throw notSupported("ResultSet.updateNCharacterStream"); }
	public void updateNCharacterStream(int p0, Reader p1) throws SQLException { throw notSupported("ResultSet.updateNCharacterStream"); }
	public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException { throw notSupported("ResultSet.updateNCharacterStream"); }
	public void updateNClob(String p0, NClob p1) throws SQLException { throw notSupported("ResultSet.updateNClob"); }
	public void updateNClob(String p0, Reader p1) throws SQLException { throw notSupported("ResultSet.updateNClob"); }
	public void updateNClob(String p0, Reader p1, long p2) throws SQLException { throw notSupported("ResultSet.updateNClob"); }
	public void updateNClob(int p0, NClob p1) throws SQLException { throw notSupported("ResultSet.updateNClob"); }
	public void updateNClob(int p0, Reader p1) throws SQLException { throw notSupported("ResultSet.updateNClob"); }
	public void updateNClob(int p0, Reader p1, long p2) throws SQLException { throw notSupported("ResultSet.updateNClob"); }
	public void updateNString(String p0, String p1) throws SQLException { throw notSupported("ResultSet.updateNString"); }
	public void updateNString(int p0, String p1) throws SQLException { throw notSupported("ResultSet.updateNString"); }
	public void updateNull(String p0) throws SQLException { throw notSupported("ResultSet.updateNull"); }
	public void updateNull(int p0) throws SQLException { throw notSupported("ResultSet.updateNull"); }
	public void updateObject(String p0, Object p1) throws SQLException { throw notSupported("ResultSet.updateObject"); }
	public void updateObject(String p0, Object p1, int p2) throws SQLException { throw notSupported("ResultSet.updateObject"); }
	public void updateObject(int p0, Object p1) throws SQLException { throw notSupported("ResultSet.updateObject"); }
	public void updateObject(int p0, Object p1, int p2) throws SQLException { throw notSupported("ResultSet.updateObject"); }
	public void updateRef(String p0, Ref p1) throws SQLException { throw notSupported("ResultSet.updateRef"); }
	public void updateRef(int p0, Ref p1) throws SQLException { throw notSupported("ResultSet.updateRef"); }
	public void updateRow() throws SQLException { throw notSupported("ResultSet.updateRow"); }
	public void updateRowId(String p0, RowId p1) throws SQLException { throw notSupported("ResultSet.updateRowId"); }
	public void updateRowId(int p0, RowId p1) throws SQLException { throw notSupported("ResultSet.updateRowId"); }
	public void updateSQLXML(String p0, SQLXML p1) throws SQLException { throw notSupported("ResultSet.updateSQLXML"); }
	public void updateSQLXML(int p0, SQLXML p1) throws SQLException { throw notSupported("ResultSet.updateSQLXML"); }
	public void updateShort(String p0, short p1) throws SQLException { throw notSupported("ResultSet.updateShort"); }
	public void updateShort(int p0, short p1) throws SQLException { throw notSupported("ResultSet.updateShort"); }
	public void updateString(String p0, String p1) throws SQLException { throw notSupported("ResultSet.updateString"); }
	public void updateString(int p0, String p1) throws SQLException { throw notSupported("ResultSet.updateString"); }
	public void updateTime(String p0, Time p1) throws SQLException { throw notSupported("ResultSet.updateTime"); }
	public void updateTime(int p0, Time p1) throws SQLException { throw notSupported("ResultSet.updateTime"); }
	public void updateTimestamp(String p0, Timestamp p1) throws SQLException { throw notSupported("ResultSet.updateTimestamp"); }
	public void updateTimestamp(int p0, Timestamp p1) throws SQLException { throw notSupported("ResultSet.updateTimestamp"); }
}
