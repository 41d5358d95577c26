/*
 * Unit tests of the base layer that run without a server. They cover URL and property parsing in
 * DriverInfo, defaults and hiding in ParameterDefinitions, statement kind and marker counting in
 * ParsedStatement, value conversion in BaseData and BaseCharacterData, and row reading through
 * BaseResultSet over an in-memory RowArrayResultSet. Errors come from an ExceptionFactory whose
 * messages are loaded from the CloudLocal bundle, so codes and message prefixes are checked
 * against that bundle's text.
 */
package com.ellefen.jdbc.cassandrabase;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.jdbc.cassandracloud.BaseMessages;

import java.math.BigDecimal;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class BaseLayerTest {
	private static final String PREFIX = "jdbc:ellefen:cassandra:";

	/**
	 * Each call builds a fresh factory; if the bundle name does not resolve on the test classpath,
	 * getBundle throws MissingResourceException.
	 */
	private static ExceptionFactory exceptions() {
		BaseMessages messages = new BaseMessages();
		messages.setBundle(ResourceBundle.getBundle("com.ellefen.jdbc.cassandracloud.CloudLocal"));
		return new ExceptionFactory(messages);
	}

	@Test
	void parsesUrlWithPropertiesWinningAndKeysIgnoringCase() {
		Properties props = new Properties();
		props.setProperty("user", "cassandra");
		props.setProperty("KEYSPACENAME", "fromProps");
		DriverInfo info = new DriverInfo("Cassandra", "0001");
		// A URL with a foreign prefix is refused with false rather than an exception.
		assertFalse(info.parse("jdbc:other://h", props, PREFIX));
		// The prefix matches in any case. Host and port fill servername and PortNumber, an empty
		// value stays empty, and only the first '=' splits a pair, so a=b=c gives A the value b=c.
		// KEYSPACENAME from props wins over ks in the URL, and every lookup ignores key case.
		assertTrue(info.parse("JDBC:Ellefen:Cassandra://db1:19042;KeyspaceName=ks;keystore=;a=b=c", props, PREFIX));
		assertEquals("db1", info.getProperty("servername"));
		assertEquals("19042", info.getProperty("PortNumber"));
		assertEquals("fromProps", info.getProperty("keyspacename"));
		assertEquals("", info.getProperty("keyStore"));
		assertEquals("b=c", info.getProperty("A"));
		assertEquals("cassandra", info.getUser());
		// remove and setProperty ignore case as well, so ks2 replaces the value that came from
		// props.
		info.remove("KEYSPACENAME");
		info.setProperty("keyspacename", "ks2");
		assertEquals("ks2", info.getProperty("KeySpaceName"));
		assertEquals("[ellefen][Cassandra JDBC Driver]Driver Version: 1.0 (0001)", info.getVersion());

		ParameterDefinitions pd = new ParameterDefinitions();
		pd.addParameter("portNumber", "port", "9042", null, false);
		pd.addParameter("databaseName", "db", "x", null, false);
		// Hiding works even though the name is given in a different case, so toPropertyInfo lists
		// only portNumber, and with the parsed 19042 rather than the default 9042.
		pd.hideParameter("DATABASENAME");
		DriverInfo bare = new DriverInfo("Cassandra", "0001");
		assertTrue(bare.parse(PREFIX + "//h", null, PREFIX));
		// bare's URL has no port, so applyDefaults fills portnumber with 9042.
		pd.applyDefaults(bare);
		assertEquals("9042", bare.getProperty("portnumber"));
		DriverPropertyInfo dpi[] = pd.toPropertyInfo(info);
		assertEquals(1, dpi.length);
		assertEquals("19042", dpi[0].value);
	}

	@Test
	void readsStatementKindParametersAndSchema() throws SQLException {
		// Question marks sit inside a block comment, a string literal, a quoted identifier, a line
		// comment and a literal with an escaped '', leaving only the markers after b = and d =,
		// which gives a count of two. The leading comment and parenthesis still give type 1, and
		// the quoted schema "Ks" keeps its case.
		ParsedStatement p = new ParsedStatement(
			" /* c ? */ ( select a, '?', \"q?\" from \"Ks\".t -- ?\n where b = ? and c = 'it''s ?' and d = ?");
		assertEquals(1, p.getStatementType());
		assertEquals(2, p.getParameterCount());
		assertEquals("Ks", p.getSchemaName(null));
		// WITH ... SELECT also counts as type 1, and the statement starting selector_update and
		// the INSERT both give type 2. The unquoted schema comes back upper case.
		assertEquals(1, new ParsedStatement("WITH x AS (VALUES 1) SELECT * FROM x").getStatementType());
		assertEquals(2, new ParsedStatement("selector_update t set a = ?").getStatementType());
		assertEquals(2, new ParsedStatement("INSERT INTO information_schema.t VALUES (?, ?)").getStatementType());
		assertEquals("INFORMATION_SCHEMA", new ParsedStatement("select * from information_schema.t").getSchemaName(null));
	}

	@Test
	void convertsValuesOrRaises6206() throws SQLException {
		ExceptionFactory ex = exceptions();
		// The text "42" parses to 42L, BigDecimal 7.9 truncates to 7, the int 2 reads as true, and
		// double 0.1 becomes BigDecimal 0.1 rather than its binary expansion.
		assertEquals(42L, new BaseData("42").getLong(ex));
		assertEquals(7, new BaseData(new BigDecimal("7.9")).getInt(ex));
		assertEquals(1.5, new BaseData("1.5").getDouble(ex));
		assertTrue(new BaseData(2).getBoolean(ex));
		assertFalse(new BaseData("false").getBoolean(ex));
		assertEquals(new BigDecimal("0.1"), new BaseData(0.1d).getBigDecimal(ex));
		// The bytes 10 and -1 render as the hex text 0aff. With TRUE, getString cuts "abcdef" to 3
		// characters; with FALSE, all six are kept. The two characters of "hi" come back as their
		// bytes.
		assertEquals("0aff", new BaseData(new byte[] {10, -1}).getString(4, ex));
		assertEquals("abc", new BaseCharacterData("abcdef").getString(3, ex, Boolean.TRUE));
		assertEquals("abcdef", new BaseCharacterData("abcdef").getString(3, ex, Boolean.FALSE));
		assertArrayEquals(new byte[] {'h', 'i'}, new BaseData("hi").getBytes(10, ex));

		Timestamp ts = Timestamp.valueOf("2024-02-29 13:05:07.123456789");
		// Parsing from text keeps full precision: the millis match Timestamp.valueOf and the nanos
		// are 123456789.
		BaseTimestamp bt = new BaseData("2024-02-29 13:05:07.123456789").getTimestampData(ex);
		assertEquals(ts.getTime(), bt.getMillis());
		assertEquals(123456789, bt.getNanos());
		assertEquals(java.sql.Date.valueOf("2024-02-29"), new BaseData(ts).getDate(null, ex));
		assertEquals(java.sql.Time.valueOf("13:05:07"), new BaseData("13:05:07").getTime(ex));
		// These are the type codes reported: 11 for a Timestamp, 13 for a BaseTimestamp and 18 for
		// character data.
		assertEquals(11, new BaseData(ts).getDataType());
		assertEquals(13, new BaseData(bt).getDataType());
		assertEquals(18, new BaseCharacterData("x").getDataType());

		// A failed conversion gives vendor code 6206 with SQLState 22018 and names the value. A
		// one-byte array cannot become a timestamp either.
		SQLException e = assertThrows(SQLException.class, () -> new BaseData("abc").getLong(ex));
		assertEquals(6206, e.getErrorCode());
		assertEquals("22018", e.getSQLState());
		assertTrue(e.getMessage().startsWith("[ellefen][Cassandra JDBC Driver]Cannot convert the value abc"));
		assertThrows(SQLException.class, () -> new BaseData(new byte[1]).getTimestampData(ex));
		// notSupported is static and needs no factory; its exception carries SQLState 0A000.
		SQLFeatureNotSupportedException ns = ExceptionFactory.notSupported("ResultSet.getBlob");
		assertEquals("0A000", ns.getSQLState());
		assertTrue(ns.getMessage().endsWith("ResultSet.getBlob is not supported."));
	}

	@Test
	void readsRowsThroughBaseResultSet() throws SQLException {
		// ID is INTEGER and NAME is VARCHAR, and the empty BaseData in the second row stands for
		// NULL.
		ColumnList columns = new ColumnList();
		for (String label : new String[] {"ID", "NAME"}) {
			ColumnDescriptor c = new ColumnDescriptor();
			c.label = label;
			c.type = label.equals("ID") ? Types.INTEGER : Types.VARCHAR;
			columns.add(c);
		}
		BaseData rows[][] = {{new BaseData(1), new BaseCharacterData("one")}, {new BaseData(2), new BaseData()}};
		ResultSet rs = new BaseResultSet(null, new RowArrayResultSet(rows), columns, exceptions());

		// Reading before the first next() gives 6210. Labels match in any case ("id", "Name"), and
		// after the null read, wasNull reports true.
		assertEquals(6210, assertThrows(SQLException.class, () -> rs.getInt(1)).getErrorCode());
		assertTrue(rs.next());
		assertEquals(1, rs.getInt("id"));
		assertEquals("one", rs.getString(2));
		assertFalse(rs.wasNull());
		assertTrue(rs.next());
		assertEquals(2L, rs.getLong(1));
		assertNull(rs.getString("Name"));
		assertTrue(rs.wasNull());
		// Index 3 of two columns gives 6203, and an unknown label gives 6209.
		assertEquals(6203, assertThrows(SQLException.class, () -> rs.getInt(3)).getErrorCode());
		assertEquals(6209, assertThrows(SQLException.class, () -> rs.findColumn("nope")).getErrorCode());
		assertFalse(rs.next());

		// Metadata is still readable after the cursor has passed the last row.
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(2, md.getColumnCount());
		assertEquals("NAME", md.getColumnLabel(2));
		assertEquals(Types.INTEGER, md.getColumnType(1));
		assertEquals("java.lang.Integer", md.getColumnClassName(1));
		assertTrue(md.isSigned(1));

		// A second close is accepted. After close, next() gives 6202 and getBlob raises
		// SQLFeatureNotSupportedException.
		rs.close();
		rs.close();
		assertTrue(rs.isClosed());
		assertEquals(6202, assertThrows(SQLException.class, rs::next).getErrorCode());
		assertThrows(SQLFeatureNotSupportedException.class, () -> rs.getBlob(1));
	}

	@Test
	void removesPackageHashAndSuffix() {
		// The package, anything from '@' on, and the given suffix are all removed.
		assertEquals("Cassandra", ClassNames.removeSuffix("a.b.CassandraDataSourceFactory@1b6d", "DataSourceFactory"));
		assertEquals("Cassandra", ClassNames.removeSuffix("com.ellefen.jdbc.cassandra.CassandraDriver", "Driver"));
	}
}
