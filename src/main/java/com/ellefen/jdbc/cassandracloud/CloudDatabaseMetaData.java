/*
 * Answers the catalog calls by building a filtered, ordered SELECT on an INFORMATION_SCHEMA view
 * and running it as a prepared statement on the same connection. getTypeInfo instead builds its
 * rows in memory from the type names the connection reports for a fixed list of JDBC types.
 * Closing a returned query result set also closes the statement behind it.
 */
package com.ellefen.jdbc.cassandracloud;

import com.ellefen.jdbc.cassandrabase.BaseData;
import com.ellefen.jdbc.cassandrabase.BaseResultSet;
import com.ellefen.jdbc.cassandrabase.ColumnDescriptor;
import com.ellefen.jdbc.cassandrabase.ColumnList;
import com.ellefen.jdbc.cassandrabase.DatabaseMetaDataBase;
import com.ellefen.jdbc.cassandrabase.RowArrayResultSet;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * DatabaseMetaData of the cloud engine: the catalog queries read the engine's
 * INFORMATION_SCHEMA.JDBC_* views; the product class sets the values of its server.
 */
public class CloudDatabaseMetaData extends DatabaseMetaDataBase {
	/** The JDBC types of result columns, the usual one of each type name first. */
	private static final int[] TYPES = {Types.BOOLEAN, Types.BIT, Types.TINYINT, Types.SMALLINT, Types.INTEGER,
		Types.BIGINT, Types.REAL, Types.FLOAT, Types.DOUBLE, Types.DECIMAL, Types.NUMERIC, Types.VARCHAR, Types.CHAR,
		Types.LONGVARCHAR, Types.VARBINARY, Types.BINARY, Types.LONGVARBINARY, Types.DATE, Types.TIME, Types.TIMESTAMP};

	public CloudDatabaseMetaData(CloudConnection connection) throws SQLException {
		super(connection);
	}

	/**
	 * Runs a SELECT on a catalog view. The conditions come in pairs of a condition with its ?
	 * and the value for it; a null value (or an empty catalog) drops the condition, and an array
	 * of values makes an IN list.
	 */
	private ResultSet query(String view, String orderBy, Object... conditions) throws SQLException {
		// WHERE 1=1 lets every kept condition be added with AND, whichever conditions come first
		// or are dropped.
		StringBuilder sql = new StringBuilder("SELECT * FROM INFORMATION_SCHEMA.").append(view).append(" WHERE 1=1");
		List<Object> params = new ArrayList<>();
		for (int i = 0; i < conditions.length; i += 2) {
			Object value = conditions[i + 1];
			// Only the first pair, the catalog, is dropped for an empty string; other empty values
			// stay as conditions. For getSchemas(null, "A%") the SQL is SELECT * FROM
			// INFORMATION_SCHEMA.JDBC_SCHEMAS WHERE 1=1 AND TABLE_SCHEM LIKE ? ESCAPE '\' ORDER BY
			// TABLE_CATALOG, TABLE_SCHEM, with the one parameter A%.
			if (value == null || i == 0 && "".equals(value))
				continue;
			sql.append(" AND ").append(conditions[i]);
			if (value instanceof String[]) {
				String[] values = (String[]) value;
				// An array of three values gives IN (?, ?, ?); an empty array gives IN (NULL),
				// which matches no rows, so an empty types filter returns nothing.
				sql.append(" IN (").append(values.length == 0 ? "NULL" : String.join(", ", Collections.nCopies(values.length, "?"))).append(')');
				params.addAll(Arrays.asList(values));
			} else
				params.add(value);
		}
		PreparedStatement st = connection.baseConnection.prepareStatement(sql.append(" ORDER BY ").append(orderBy).toString());
		// Parameters bind in the order their markers were appended, and array values in array
		// order.
		for (int i = 0; i < params.size(); i++)
			st.setObject(i + 1, params.get(i));
		// The statement closes itself once the result set it returns is closed.
		st.closeOnCompletion();
		return st.executeQuery();
	}

	@Override
	public ResultSet getSchemas() throws SQLException {
		return getSchemas(null, null);
	}

	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		return query("JDBC_SCHEMAS", "TABLE_CATALOG, TABLE_SCHEM", "TABLE_CATALOG = ?", catalog,
			"TABLE_SCHEM LIKE ? ESCAPE '\\'", schemaPattern);
	}

	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
		throws SQLException {
		return query("JDBC_TABLES", "TABLE_TYPE, TABLE_CAT, TABLE_SCHEM, TABLE_NAME", "TABLE_CAT = ?", catalog,
			"TABLE_SCHEM LIKE ? ESCAPE '\\'", schemaPattern, "TABLE_NAME LIKE ? ESCAPE '\\'", tableNamePattern,
			"TABLE_TYPE", types);
	}

	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
		throws SQLException {
		return query("JDBC_COLUMNS", "TABLE_CAT, TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION", "TABLE_CAT = ?", catalog,
			"TABLE_SCHEM LIKE ? ESCAPE '\\'", schemaPattern, "TABLE_NAME LIKE ? ESCAPE '\\'", tableNamePattern,
			"COLUMN_NAME LIKE ? ESCAPE '\\'", columnNamePattern);
	}

	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		return query("JDBC_PRIMARY_KEYS", "COLUMN_NAME", "TABLE_CAT = ?", catalog, "TABLE_SCHEM = ?", schema,
			"TABLE_NAME = ?", table);
	}

	/**
	 * One row per type name the connection gives the JDBC types of result columns, in the order
	 * of their JDBC types.
	 */
	@Override
	public ResultSet getTypeInfo() throws SQLException {
		// Keyed by JDBC type, so rows come out in ascending type number. containsValue keeps only
		// the first type in TYPES order for each name, which is why the usual type of a name must
		// come first there: if BOOLEAN and BIT map to one name, the row carries BOOLEAN.
		TreeMap<Integer, String> names = new TreeMap<>();
		for (int type : TYPES) {
			String name = connection.getTypeName(type);
			if (name != null && !names.containsValue(name))
				names.put(type, name);
		}
		ColumnList columns = new ColumnList();
		String[] labels = {"TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS",
			"NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT",
			"LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX"};
		String columnTypes = "VIIVVVSBSBBBVSSIII";
		for (int i = 0; i < labels.length; i++) {
			ColumnDescriptor column = new ColumnDescriptor();
			column.label = labels[i];
			char kind = columnTypes.charAt(i);
			column.type = kind == 'V' ? Types.VARCHAR : kind == 'I' ? Types.INTEGER : kind == 'S' ? Types.SMALLINT : Types.BOOLEAN;
			columns.add(column);
		}
		BaseData[][] rows = new BaseData[names.size()][];
		int r = 0;
		for (int type : names.keySet()) {
			String name = names.get(type);
			// Only the VARCHAR row gets a quote as literal prefix and suffix and is marked case
			// sensitive.
			boolean text = type == Types.VARCHAR;
			// Values follow the labels one for one; the shorts and booleans match the S and B
			// columns above.
			Object[] row = {name, type, null, text ? "'" : null, text ? "'" : null, null,
				(short) DatabaseMetaData.typeNullable, text, (short) DatabaseMetaData.typeSearchable, false, false, false,
				name, null, null, null, null, null};
			rows[r] = new BaseData[row.length];
			for (int i = 0; i < row.length; i++)
				rows[r][i] = new BaseData(row[i]);
			r++;
		}
		return new BaseResultSet(null, new RowArrayResultSet(rows), columns, connection.exceptions);
	}
}
