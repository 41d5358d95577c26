/*
 * Mutable record of one result column's attributes; every field is public and is set directly by
 * whoever builds the column list.
 */
package com.ellefen.jdbc.cassandrabase;

/**
 * Description of one result column, read by ResultSetMetaData.
 */
public class ColumnDescriptor {
	public String label;
	public String schemaName;
	public String catalogName;
	public String databaseName;
	public String tableName;
	public String typeName;
	public String collation;
	public int type;
	public int precision;
	public int scale;
	public int displaySize;
	/**
	 * Starts as the JDBC unknown nullability until a producer assigns a known value.
	 */
	public int nullability = java.sql.ResultSetMetaData.columnNullableUnknown;
	public int nullableMode;
	public boolean writable;
	/**
	 * Defaults to read-only while writable stays false.
	 */
	public boolean readOnly = true;
	public boolean caseSensitive;
	public boolean autoIncrement;
}
