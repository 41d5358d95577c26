/*
 * Answers JDBC metadata questions for a result set from its ColumnList, one ColumnDescriptor per
 * column. Every per-column method first validates the index through column(), which throws 6203
 * when it is out of range, then reads a descriptor field, returns a fixed answer or maps the
 * column's java.sql.Types code. The optional ImplConnection is consulted only to name a type that
 * the descriptor leaves unnamed.
 */
package com.ellefen.jdbc.cassandrabase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Result set metadata read from the column descriptors.
 */
public class BaseResultSetMetaData implements ResultSetMetaData {
	private final ColumnList columns;
	private final ImplConnection connection;
	private final ExceptionFactory exceptions;

	/**
	 * @param connection names the types of columns that have no type name; may be null.
	 */
	public BaseResultSetMetaData(ColumnList columns, ImplConnection connection, ExceptionFactory exceptions) {
		this.columns = columns;
		this.connection = connection;
		this.exceptions = exceptions;
	}

	/**
	 * Accepts only 1 through getCount(1) and throws 6203 with the index, the same error the result
	 * set uses.
	 */
	private ColumnDescriptor column(int index) throws SQLException {
		if (index < 1 || index > columns.getCount(1))
			throw exceptions.createException(6203, new String[] {String.valueOf(index)});
		return columns.getColumn(index);
	}

	/**
	 * Needs no index, so it can neither fail nor throw.
	 */
	public int getColumnCount() {
		return columns.getCount(1);
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		return column(column).autoIncrement;
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		return column(column).caseSensitive;
	}

	/**
	 * The index is still validated, so a bad column throws even though the answer is fixed.
	 */
	public boolean isSearchable(int column) throws SQLException {
		column(column);
		return true;
	}

	public boolean isCurrency(int column) throws SQLException {
		column(column);
		return false;
	}

	public int isNullable(int column) throws SQLException {
		return column(column).nullability;
	}

	public boolean isSigned(int column) throws SQLException {
		switch (column(column).type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return true;
		default:
			return false;
		}
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		return column(column).displaySize;
	}

	public String getColumnLabel(int column) throws SQLException {
		return column(column).label;
	}

	/**
	 * Returns the label, so it always matches getColumnLabel.
	 */
	public String getColumnName(int column) throws SQLException {
		return column(column).label;
	}

	public String getSchemaName(int column) throws SQLException {
		return column(column).schemaName;
	}

	public int getPrecision(int column) throws SQLException {
		return column(column).precision;
	}

	public int getScale(int column) throws SQLException {
		return column(column).scale;
	}

	public String getTableName(int column) throws SQLException {
		return column(column).tableName;
	}

	public String getCatalogName(int column) throws SQLException {
		return column(column).catalogName;
	}

	public int getColumnType(int column) throws SQLException {
		return column(column).type;
	}

	public String getColumnTypeName(int column) throws SQLException {
		ColumnDescriptor c = column(column);
		// A descriptor's own name wins; a null name goes to the connection, or stays null when
		// there is none. A column with typeName null and type Types.INTEGER therefore yields
		// connection.getTypeName(Types.INTEGER).
		return (c.typeName != null || connection == null) ? c.typeName : connection.getTypeName(c.type);
	}

	public boolean isReadOnly(int column) throws SQLException {
		return column(column).readOnly;
	}

	public boolean isWritable(int column) throws SQLException {
		return column(column).writable;
	}

	/**
	 * Always false once the index is valid, whatever isWritable says.
	 */
	public boolean isDefinitelyWritable(int column) throws SQLException {
		column(column);
		return false;
	}

	/**
	 * Maps the Types code to the Java class a caller can expect; TINYINT and SMALLINT both report
	 * Integer, and any code not listed, including character types, reports String.
	 */
	public String getColumnClassName(int column) throws SQLException {
		switch (column(column).type) {
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.class.getName();
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return Integer.class.getName();
		case Types.BIGINT:
			return Long.class.getName();
		case Types.REAL:
			return Float.class.getName();
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.class.getName();
		case Types.NUMERIC:
		case Types.DECIMAL:
			return java.math.BigDecimal.class.getName();
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return byte[].class.getName();
		case Types.DATE:
			return java.sql.Date.class.getName();
		case Types.TIME:
			return java.sql.Time.class.getName();
		case Types.TIMESTAMP:
			return java.sql.Timestamp.class.getName();
		default:
			return String.class.getName();
		}
	}

	public boolean isWrapperFor(Class<?> iface) {
		return WrapperHelper.isWrapperFor(iface, this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return WrapperHelper.unwrapOrFail(iface, this);
	}
}
