/*
 * Drives the JDBC driver through DriverManager as an application would, against keyspace jdbc_it,
 * which open rebuilds through Cql.run before any test. The keyspace holds tables of scalar types,
 * clustered scores, collections and moments. One shared connection serves most tests; others open
 * their own from the same url. Results are checked through JDBC getters, through rows and columns,
 * which flatten result sets into strings, or by reading the tables back with Cql.run. Several
 * tests insert or delete rows in the shared tables.
 */
package com.ellefen.jdbc.cassandra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.cassandracloud.adapter.cassandra.Cql;

import java.math.BigDecimal;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver as a user's program runs it, against the test Cassandra.
 */
class CassandraDriverIT {
	@TempDir
	static Path dir;

	static String url;
	static Connection conn;

	@BeforeAll
	static void open() throws SQLException {
		// The keyspace is dropped first so each run starts from the same rows; kinds row 2 sets
		// only id and name, giving nulls in every other column.
		Cql.run("DROP KEYSPACE IF EXISTS jdbc_it",
			"CREATE KEYSPACE jdbc_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
			"CREATE TABLE jdbc_it.kinds (id int PRIMARY KEY, name text, big bigint, dbl double, dec decimal,"
				+ " flag boolean, ts timestamp, data blob)",
			"INSERT INTO jdbc_it.kinds (id, name, big, dbl, dec, flag, ts, data) VALUES"
				+ " (1, 'one', 10000000000, 1.5, 1.25, true, '2024-02-29 13:05:07.123+0000', 0x0aff)",
			"INSERT INTO jdbc_it.kinds (id, name) VALUES (2, 'two')",
			"CREATE TABLE jdbc_it.scores (city text, id int, name text, score int, amount decimal, PRIMARY KEY (city, id))",
			"INSERT INTO jdbc_it.scores (city, id, name, score, amount) VALUES ('lyon', 1, 'ann', 5, 1.25)",
			"INSERT INTO jdbc_it.scores (city, id, name, score, amount) VALUES ('lyon', 2, 'dan', 7, 2.50)",
			"INSERT INTO jdbc_it.scores (city, id, name, score, amount) VALUES ('oslo', 1, 'bob', 9, 2.50)",
			"INSERT INTO jdbc_it.scores (city, id, name, score) VALUES ('oslo', 2, 'eve', 4)",
			"INSERT INTO jdbc_it.scores (city, id, name, score) VALUES ('oslo', 3, 'kim', 8)",
			"CREATE TABLE jdbc_it.customers (id int PRIMARY KEY, tags set<text>, phones list<text>, attrs map<text,int>)",
			"INSERT INTO jdbc_it.customers (id, tags, phones) VALUES (1, {'a','b'}, ['111','222'])",
			"INSERT INTO jdbc_it.customers (id, tags) VALUES (3, {'c'})",
			"CREATE TABLE jdbc_it.moments (id int PRIMARY KEY, d date, ts timestamp)");
		// The url is kept so tests can open more connections with other properties.
		url = Cql.url("jdbc_it", dir);
		conn = DriverManager.getConnection(url, "cassandra", "cassandra");
	}

	@AfterAll
	static void close() throws SQLException {
		// conn is null if open failed before connecting.
		if (conn != null)
			conn.close();
	}

	@Test
	void connectsWithUrlOrPropertiesAndRefusesAWrongPassword() throws SQLException {
		Properties props = new Properties();
		props.setProperty("user", "cassandra");
		props.setProperty("password", "cassandra");
		try (Connection c = DriverManager.getConnection(url, props)) {
			assertFalse(c.isClosed());
			// The connection's schema is the keyspace named in the url.
			assertEquals("jdbc_it", c.getSchema());
		}
		props.setProperty("password", "wrong");
		// A wrong password must fail with a message carrying the driver's prefix.
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, props));
		assertTrue(e.getMessage().contains("[ellefen][Cassandra JDBC Driver]"), e.getMessage());
	}

	/** The sockets this process holds (Linux). */
	static int sockets() throws Exception {
		// Counts entries of /proc/self/fd whose link target starts with "socket:", so this only
		// works on Linux.
		int n = 0;
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
			for (Path fd : fds)
				n += Files.readSymbolicLink(fd).toString().startsWith("socket:") ? 1 : 0;
		}
		return n;
	}

	@Test
	void closingAConnectionClosesItsSockets() throws Exception {
		// The closed connections stay referenced, so that no collector closes their sockets.
		List<Connection> closed = new ArrayList<>();
		// Sampled after the second connection, once sockets that outlive a single connection are
		// already open.
		int afterTwo = 0;
		for (int i = 0; i < 25; i++) {
			try (Connection c = DriverManager.getConnection(url, "cassandra", "cassandra");
				Statement st = c.createStatement()) {
				assertTrue(st.executeQuery("SELECT id FROM kinds").next());
				closed.add(c);
			}
			if (i == 1)
				afterTwo = sockets();
		}
		// 23 more connections opened and closed may add at most 2 sockets to that count.
		assertTrue(sockets() <= afterTwo + 2, sockets() + " sockets, " + afterTwo + " after two connections");
		Connection last = DriverManager.getConnection(url, "cassandra", "cassandra");
		Statement stale = last.createStatement();
		last.close();
		// A statement outliving its connection must fail with a message about being closed.
		SQLException e = assertThrows(SQLException.class, () -> stale.executeQuery("SELECT id FROM kinds"));
		assertTrue(e.getMessage().contains("closed"), e.getMessage());
		// Closing the other connections must leave the shared one usable.
		try (Statement st = conn.createStatement()) {
			assertTrue(st.executeQuery("SELECT id FROM kinds").next());
		}
	}

	@Test
	void queriesReadEveryTypeAndUpdatesCount() throws SQLException {
		try (Statement st = conn.createStatement()) {
			// ORDER BY id DESC puts row 2, mostly null, before row 1.
			ResultSet rs = st.executeQuery("SELECT id, name, big, dbl, dec, flag, ts, data FROM kinds WHERE id < 3 ORDER BY id DESC");
			assertTrue(rs.next());
			// A null bigint reads as 0 with wasNull true, and a null timestamp as null.
			assertEquals(0, rs.getLong("big"));
			assertTrue(rs.wasNull());
			assertNull(rs.getTimestamp("ts"));
			assertTrue(rs.next());
			assertEquals(1, rs.getInt("id"));
			assertEquals("one", rs.getString(2));
			assertEquals(10000000000L, rs.getLong(3));
			assertEquals(1.5, rs.getDouble(4));
			assertEquals(new BigDecimal("1.25"), rs.getBigDecimal(5));
			assertTrue(rs.getBoolean(6));
			// The stored value has +0000, so it matches this UTC instant.
			assertEquals(Timestamp.from(java.time.Instant.parse("2024-02-29T13:05:07.123Z")), rs.getTimestamp(7));
			// The blob 0x0aff reads back as 10 and -1, 0xff being -1 as a signed byte.
			assertArrayEquals(new byte[] {10, -1}, rs.getBytes(8));
			assertFalse(rs.wasNull());
			assertFalse(rs.next());
			ResultSetMetaData md = rs.getMetaData();
			// The label is upper-cased before comparing, so either case passes.
			assertEquals("NAME", md.getColumnLabel(2).toUpperCase());
			assertEquals(Types.BIGINT, md.getColumnType(3));
			assertEquals(Types.TIMESTAMP, md.getColumnType(7));

			assertEquals(1, st.executeUpdate("INSERT INTO kinds (id, name) VALUES (10, 'ten')"));
			assertEquals(1, st.executeUpdate("UPDATE kinds SET name = 'TEN' WHERE id = 10"));
			assertEquals(1, st.executeUpdate("DELETE FROM kinds WHERE id = 10"));

			SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELEC id FROM kinds"));
			// A syntax error must carry a nonzero error code and a SQLState.
			assertTrue(e.getErrorCode() != 0 && e.getSQLState() != null, e.toString());
		}
	}

	@Test
	void childTablesOfSetAndListAddAndRemoveElements() throws SQLException {
		try (Statement st = conn.createStatement()) {
			// customers_tags and customers_phones expose set and list elements as rows keyed by
			// customers_id; list rows also have current_list_index.
			assertEquals(1, st.executeUpdate("INSERT INTO customers_tags (customers_id, tags) VALUES (3, 'z')"));
			assertEquals(1, st.executeUpdate("DELETE FROM customers_tags WHERE customers_id = 1 AND tags = 'a'"));
			assertEquals(1, st.executeUpdate("INSERT INTO customers_phones (customers_id, phones) VALUES (1, '333')"));
			assertEquals(1, st.executeUpdate("DELETE FROM customers_phones WHERE customers_id = 1 AND current_list_index = 0 AND phones = '111'"));
			// Deleting a list row by index alone, without the element's value, fails with code
			// 11013.
			SQLException e = assertThrows(SQLException.class,
				() -> st.executeUpdate("DELETE FROM customers_phones WHERE customers_id = 1 AND current_list_index = 0"));
			assertEquals(11013, e.getErrorCode());
		}
		// Traced: customer 1 lost tag 'a' and phone '111' at index 0 and gained '333' at the end;
		// customer 3 gained tag 'z' and still has no phones.
		assertEquals("[{\"id\": 1, \"tags\": [\"b\"], \"phones\": [\"222\", \"333\"]}, {\"id\": 3, \"tags\": [\"c\", \"z\"], \"phones\": null}]",
			Cql.run("SELECT JSON id, tags, phones FROM jdbc_it.customers").toString());
	}

	@Test
	void preparedStatementsBindEachTypeAndBatch() throws SQLException {
		try (PreparedStatement ins = conn.prepareStatement(
			"INSERT INTO kinds (id, name, big, dbl, dec, flag, ts, data) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			for (int id = 20; id < 22; id++) {
				ins.setInt(1, id);
				ins.setString(2, "n" + id);
				// id * 1000000000L is a long: 21 gives 21000000000, beyond int range.
				ins.setLong(3, id * 1000000000L);
				ins.setDouble(4, id + 0.5);
				ins.setBigDecimal(5, new BigDecimal(id + ".75"));
				// Even ids store true, so 21 reads false and 20 true below.
				ins.setBoolean(6, id % 2 == 0);
				ins.setTimestamp(7, new Timestamp(1700000000000L + id));
				ins.setBytes(8, new byte[] {(byte) id});
				assertEquals(1, ins.executeUpdate());
			}
		}
		try (PreparedStatement sel = conn.prepareStatement("SELECT name, big, flag, data FROM kinds WHERE id = ?")) {
			sel.setInt(1, 21);
			ResultSet rs = sel.executeQuery();
			assertTrue(rs.next());
			assertEquals("n21", rs.getString(1));
			assertEquals(21000000000L, rs.getLong(2));
			assertFalse(rs.getBoolean(3));
			assertArrayEquals(new byte[] {21}, rs.getBytes(4));
			// The same prepared statement is run again with only its parameter changed.
			sel.setInt(1, 20);
			rs = sel.executeQuery();
			assertTrue(rs.next());
			assertTrue(rs.getBoolean(3));
		}
		try (PreparedStatement batch = conn.prepareStatement("INSERT INTO kinds (id, name) VALUES (?, ?)")) {
			for (int id = 30; id < 33; id++) {
				batch.setInt(1, id);
				batch.setString(2, "b" + id);
				batch.addBatch();
			}
			assertArrayEquals(new int[] {1, 1, 1}, batch.executeBatch());
			// A null id fails only the middle entry; the entries around it still count 1, giving
			// {1, EXECUTE_FAILED, 1}.
			for (Integer id : new Integer[] {33, null, 34}) {
				batch.setObject(1, id);
				batch.setString(2, "b");
				batch.addBatch();
			}
			BatchUpdateException e = assertThrows(BatchUpdateException.class, batch::executeBatch);
			assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
		}
		try (Statement st = conn.createStatement()) {
			st.addBatch("DELETE FROM kinds WHERE id = 30");
			st.addBatch("DELETE FROM nosuchtable WHERE id = 31");
			st.addBatch("DELETE FROM kinds WHERE id = 32");
			// The counts hold only the statement before the failing one; the third delete has no
			// count.
			BatchUpdateException e = assertThrows(BatchUpdateException.class, st::executeBatch);
			assertArrayEquals(new int[] {1}, e.getUpdateCounts());
		}
	}

	@Test
	void groupsAndAggregates() throws SQLException {
		try (Statement st = conn.createStatement()) {
			assertEquals("5", rows(st, "SELECT COUNT(*) FROM scores"));
			// Traced: lyon has scores 5 and 7, so count 2, max 7, min name ann, avg 6; oslo has 9,
			// 4 and 8, so count 3, max 9, min bob, avg 7.
			assertEquals("lyon,2,7,ann,6;oslo,3,9,bob,7",
				rows(st, "SELECT city, COUNT(*), MAX(score), MIN(name), AVG(score) FROM scores GROUP BY city ORDER BY city"));
			// lyon sums 1.25 + 2.50 = 3.75 over 2 amounts; in oslo only bob has an amount, so 2.50
			// and a count of 1. ORDER BY 1 sorts on city.
			assertEquals("lyon,3.75,2;oslo,2.50,1", rows(st, "SELECT city, SUM(amount), COUNT(amount) FROM scores GROUP BY city ORDER BY 1"));
			// a grouped view is not plain: each use runs its query on the rows of the moment
			st.execute("CREATE VIEW per_city AS SELECT city, COUNT(*) AS n FROM scores GROUP BY city");
			assertEquals("lyon,2;oslo,3", rows(st, "SELECT city, n FROM per_city ORDER BY city"));
			assertEquals(1, st.executeUpdate("INSERT INTO scores (city, id, name, score) VALUES ('lyon', 3, 'cy', 1)"));
			// The view is re-run on use, so the row just inserted makes lyon 3.
			assertEquals("lyon,3;oslo,3", rows(st, "SELECT city, n FROM per_city ORDER BY city"));
			// No matching rows still yields one row: COUNT is 0, while MAX and SUM are null, which
			// rows writes as "null".
			assertEquals("0,null,null", rows(st, "SELECT COUNT(*), MAX(score), SUM(amount) FROM scores WHERE city = 'rome'"));
			SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT name, COUNT(*) FROM scores GROUP BY city"));
			// name is neither grouped nor aggregated, so the query fails with SQLState 42803.
			assertEquals("42803", e.getSQLState(), e.getMessage());
		}
	}

	@Test
	void resultColumnsKeepTheirTableAndNullability() throws SQLException {
		try (Statement st = conn.createStatement()) {
			// Each entry is table name then isNullable: the key columns city and id give 0 (no
			// nulls), the regular column name gives 1, and the expression has no table and gives
			// 1.
			assertEquals("scores 0,kinds 0,scores 1,null 1", columns(st.executeQuery("SELECT s.city, k.id, s.name, s.score + 1 FROM scores s JOIN kinds k ON k.id = s.id")));
			// the key of a LEFT JOIN's table may still be NULL
			assertEquals("kinds 1", columns(st.executeQuery("SELECT k.id FROM scores s LEFT JOIN kinds k ON k.id = s.id")));
		}
	}

	@Test
	void timestampAndDateParametersKeepTheirValue() throws SQLException {
		Timestamp quarter = Timestamp.from(Instant.parse("2026-06-01T08:30:15.250Z"));
		// The client time zone is set to Asia/Tokyo, and the values must still round-trip
		// unchanged.
		try (Connection tokyo = DriverManager.getConnection(url + ";ClientTimezone=Asia/Tokyo", "cassandra", "cassandra");
			PreparedStatement ins = tokyo.prepareStatement("INSERT INTO moments (id, d, ts) VALUES (?, ?, ?)");
			PreparedStatement sel = tokyo.prepareStatement("SELECT id FROM moments WHERE ts = ?")) {
			ins.setInt(1, 1);
			ins.setDate(2, Date.valueOf("2026-03-15"));
			ins.setTimestamp(3, quarter);
			ins.executeUpdate();
			ins.setInt(1, 2);
			ins.setNull(2, Types.DATE);
			// Row 2's timestamp differs from row 1's only by 250 ms, so the equality select
			// finding row 1 alone shows the milliseconds are kept.
			ins.setObject(3, Timestamp.from(Instant.parse("2026-06-01T08:30:15Z")));
			ins.executeUpdate();
			sel.setObject(1, quarter);
			ResultSet rs = sel.executeQuery();
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertFalse(rs.next());
		}
		// Read back directly, the date is not shifted by the time zone and the timestamp is the
		// same UTC instant with .250.
		assertEquals("[{\"d\": \"2026-03-15\", \"ts\": \"2026-06-01 08:30:15.250Z\"}]",
			Cql.run("SELECT JSON d, ts FROM jdbc_it.moments WHERE id = 1").toString());
	}

	/** The table name and nullability of each column of the result set, which is closed. */
	static String columns(ResultSet rs) throws SQLException {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
			sb.append(i > 1 ? "," : "").append(rs.getMetaData().getTableName(i)).append(' ').append(rs.getMetaData().isNullable(i));
		// The result set is closed here, so callers pass a fresh one.
		rs.close();
		return sb.toString();
	}

	/** The rows of a query: rows joined by ';', their values by ','. */
	static String rows(Statement st, String sql) throws SQLException {
		StringBuilder sb = new StringBuilder();
		try (ResultSet rs = st.executeQuery(sql)) {
			// A row's first value is preceded by ';' unless nothing has been written yet, so rows
			// (a,1) and (b,2) give "a,1;b,2"; null values append as "null".
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? "," : sb.length() > 0 ? ";" : "").append(rs.getString(i));
		}
		return sb.toString();
	}
}
