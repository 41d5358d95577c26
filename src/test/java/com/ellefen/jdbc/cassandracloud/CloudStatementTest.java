/*
 * Runs Statement, PreparedStatement and ResultSet code against an in-memory EngineSession with no
 * adapter, so every query reads the inline VALUES table T. Each test gets a new
 * CassandraImplConnection whose session, exception factory and BaseConnection are wired by hand in
 * BeforeEach, and the BaseConnection is the Connection the tests use. The tests check values and
 * metadata, parameter binding and rebinding, and how engine errors and session warnings reach the
 * caller with vendor codes.
 */
package com.ellefen.jdbc.cassandracloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.jdbc.cassandra.CassandraImplConnection;
import com.ellefen.jdbc.cassandra.CassandraLocalMessages;
import com.ellefen.jdbc.cassandrabase.BaseConnection;
import com.ellefen.jdbc.cassandrabase.ExceptionFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The JDBC statements over an in-memory engine session (queries over VALUES tables): the
 * Cassandra connection class with its session opened on no adapter.
 */
class CloudStatementTest {
	/**
	 * T has three rows, (1, alpha, 1.5), (2, NULL, 2.5) and (3, gamma, 3.5); row 2's NULL name
	 * drives the wasNull checks.
	 */
	private static final String T = "(VALUES (1,'alpha',1.5),(2,NULL,2.5),(3,'gamma',3.5)) AS t(id,name,v)";

	private CloudConnection impl;
	private Connection conn;

	@BeforeEach
	void open() {
		// The order matters: session and exceptions have to be set before BaseConnection is built
		// from impl and that factory.
		impl = new CassandraImplConnection();
		impl.session = new EngineSession(new DatabaseProperties());
		impl.exceptions = new ExceptionFactory(new CassandraLocalMessages());
		impl.baseConnection = new BaseConnection(impl, impl.exceptions);
		conn = impl.baseConnection;
	}

	@Test
	void queriesReadEveryValueAndTheMetadata() throws SQLException {
		Statement st = conn.createStatement();
		// id > 1 with ORDER BY id DESC yields row 3 and then row 2. The literal date, the literal
		// timestamp and id > 1 supply columns 4 to 6.
		ResultSet rs = st.executeQuery("SELECT id, name, v, DATE '2024-02-29', TIMESTAMP '2024-02-29 13:05:07.5', "
			+ "id > 1 FROM " + T + " WHERE id > 1 ORDER BY id DESC");
		assertTrue(rs.next());
		assertEquals(3, rs.getInt(1));
		assertEquals("gamma", rs.getString("NAME"));
		assertEquals(3.5, rs.getDouble(3));
		assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(4));
		assertEquals(java.sql.Timestamp.valueOf("2024-02-29 13:05:07.5"), rs.getTimestamp(5));
		assertTrue(rs.getBoolean(6));
		assertTrue(rs.next());
		assertEquals(2L, rs.getLong("id"));
		assertNull(rs.getString(2));
		assertTrue(rs.wasNull());
		assertFalse(rs.next());
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(6, md.getColumnCount());
		// The name is upper-cased before comparing because the case it comes back in depends on
		// the engine.
		assertEquals("NAME", md.getColumnName(2).toUpperCase());
		assertEquals(Types.INTEGER, md.getColumnType(1));
		assertEquals(Types.VARCHAR, md.getColumnType(2));
		assertEquals(Types.DATE, md.getColumnType(4));
		rs.close();
		// executeUpdate on a SELECT gives 6208; once the statement is closed, executeQuery gives
		// 6202.
		assertEquals(6208, assertThrows(SQLException.class, () -> st.executeUpdate("SELECT 1")).getErrorCode());
		st.close();
		assertEquals(6202, assertThrows(SQLException.class, () -> st.executeQuery("SELECT 1")).getErrorCode());
	}

	@Test
	void preparedStatementsRunTwiceWithTheirParameters() throws SQLException {
		PreparedStatement ps = conn.prepareStatement("SELECT id, name FROM " + T + " WHERE id >= ? AND v < ? ORDER BY id");
		assertEquals(2, ps.getMetaData().getColumnCount());
		// With only marker 1 bound, executing gives 6205, and index 3 of two markers gives 6204.
		ps.setInt(1, 2);
		assertEquals(6205, assertThrows(SQLException.class, ps::executeQuery).getErrorCode());
		assertEquals(6204, assertThrows(SQLException.class, () -> ps.setInt(3, 0)).getErrorCode());
		// id >= 2 and v < 3 leave only row 2, whose v is 2.5.
		ps.setBigDecimal(2, new BigDecimal("3"));
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		assertFalse(rs.next());
		// Rebinding replaces both values: id >= 1 and v < 9.0 match all three rows.
		ps.setLong(1, 1);
		ps.setDouble(2, 9.0);
		rs = ps.executeQuery();
		int rows = 0;
		while (rs.next())
			rows++;
		assertEquals(3, rows);

		// Both markers are bound as strings. "alpha" matches by name, "3.5" matches gamma's v, and
		// row 2 matches neither.
		PreparedStatement typed = conn.prepareStatement("SELECT name FROM " + T + " WHERE name = ? OR v = ?");
		typed.setString(1, "alpha");
		typed.setString(2, "3.5");
		rs = typed.executeQuery();
		assertTrue(rs.next());
		assertEquals("alpha", rs.getString(1));
		assertTrue(rs.next());
		assertEquals("gamma", rs.getString(1));

		// Adding a query with its current bindings to a batch makes executeBatch fail with 6053.
		ps.addBatch();
		assertEquals(6053, assertThrows(SQLException.class, ps::executeBatch).getErrorCode());
	}

	@Test
	void engineErrorsAndWarningsReachTheCaller() throws SQLException {
		Statement st = conn.createStatement();
		// The misspelled keyword only has to give a non-zero code, some SQLState and the driver's
		// message prefix.
		SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELEC 1"));
		assertTrue(e.getErrorCode() != 0 && e.getSQLState() != null, e.toString());
		assertTrue(e.getMessage().startsWith("[ellefen][Cassandra JDBC Driver]"), e.getMessage());
		// An unknown column fails at prepare time, and the check accepts the name in either case.
		e = assertThrows(SQLException.class, () -> conn.prepareStatement("SELECT nope FROM " + T));
		assertTrue(e.getMessage().contains("NOPE") || e.getMessage().contains("nope"), e.getMessage());

		// A warning queued on the session ends up on the statement after the next execution, with
		// the driver prefix added and its code 42 kept.
		impl.session.addWarning(new DriverException(null, "adapter says so", "01000", 42));
		ResultSet rs = st.executeQuery("SELECT 1");
		assertEquals("[ellefen][Cassandra JDBC Driver]adapter says so", st.getWarnings().getMessage());
		assertEquals(42, st.getWarnings().getErrorCode());
		assertTrue(rs.next());
		// Running the statement again clears its warnings and closes its previous ResultSet.
		// Closing the connection then closes the statement.
		st.executeQuery("SELECT 2");
		assertNull(st.getWarnings());
		assertTrue(rs.isClosed());
		conn.close();
		assertTrue(st.isClosed());
	}
}
