/*
 * Integration tests of bulk load. A DDBulkLoad obtained from the connection's getBulkLoad() is
 * given a target table and batch size, then fed the ResultSet of a query on the same connection.
 * The 50-row digits table feeds both tests: one joins it with itself to load 2500 rows into items,
 * the other loads alt and num into counts to check failed-row numbering, error tolerance, the row
 * limit and an unknown table. Results are read back as JSON text through Cql.run.
 */
package com.ellefen.jdbc.cassandracloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.cassandracloud.adapter.cassandra.Cql;
import com.ellefen.jdbc.base.BaseConnectionInternal;
import com.ellefen.jdbc.extensions.DDBulkLoad;

import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bulk load through getBulkLoad(), from the ResultSet of a query into a table of the test
 * Cassandra.
 */
class BulkInsertJobIT {
	@TempDir
	static Path dir;

	static Connection conn;

	@BeforeAll
	static void open() throws SQLException {
		List<String> cql = new ArrayList<>(Arrays.asList("DROP KEYSPACE IF EXISTS bulk_it",
			"CREATE KEYSPACE bulk_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
			"CREATE TABLE bulk_it.digits (d int PRIMARY KEY, alt int, num text, big bigint, dbl double,"
				+ " dec decimal, flag boolean, ts timestamp, day date, tod time, data blob)",
			"CREATE TABLE bulk_it.items (k int PRIMARY KEY, big bigint, name text, dbl double, dec decimal,"
				+ " flag boolean, ts timestamp, day date, tod time, data blob)",
			"CREATE TABLE bulk_it.counts (k int PRIMARY KEY, n int)"));
		// alt is null in rows 7 and 23, which the target rejects; num is no number in row 5
		for (int d = 0; d < 50; d++)
			cql.add("INSERT INTO bulk_it.digits (d, alt, num, big, dbl, dec, flag, ts, day, tod, data) VALUES (" + d
				+ ", " + (d == 7 || d == 23 ? "null" : d) + ", '" + (d == 5 ? "five" : d) + "', " + d * 10000000000L
				+ ", " + d + ".5, " + d + ".25, " + (d % 2 == 0) + ", '2024-02-29 13:05:" + (10 + d) + "+0000', '2024-03-"
				+ (10 + d % 20) + "', '08:30:" + (10 + d) + "', 0x0a" + String.format("%02x", d) + ")");
		Cql.run(cql.toArray(new String[0]));
		// One connection serves every test, and Cql.url puts its engine files under the TempDir.
		conn = DriverManager.getConnection(Cql.url("bulk_it", dir), "cassandra", "cassandra");
	}

	@AfterAll
	static void close() throws SQLException {
		if (conn != null)
			conn.close();
	}

	static DDBulkLoad bulkLoad(String table, long batchSize) throws SQLException {
		// The cast exposes getBulkLoad. Later calls on the same load object in a test keep the
		// settings made earlier.
		DDBulkLoad load = ((BaseConnectionInternal) conn).getBulkLoad();
		load.setTableName(table);
		load.setBatchSize(batchSize);
		return load;
	}

	@Test
	void loadsTheRowsOfAQueryInBatches() throws SQLException {
		// a.d*50+b.d runs from 0 to 2499 over the 50×50 cross join, so every k is distinct. At 700
		// per batch, that is batches of 700, 700, 700 and 400. The select lists columns in the
		// order Cassandra keeps items' columns, key first and then alphabetical, so num lines up
		// with name.
		DDBulkLoad load = bulkLoad("bulk_it.items", 700);
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT a.d * 50 + b.d, b.big,"
			+ " b.data, b.day, b.dbl, b.dec, b.flag, b.num, b.tod, b.ts FROM digits a, digits b")) {
			assertEquals(2500, load.load(rs));
		}
		assertEquals(2500, load.getProcessedRows());
		assertEquals(List.of(), load.getFailedRowNumbers());
		assertEquals(List.of("{\"count\": 2500}"), Cql.run("SELECT JSON COUNT(*) FROM bulk_it.items"));
		// k=1234 means a.d=24 and b.d=34, so every value comes from digits row 34: big
		// 340000000000, name "34", day 24.
		assertEquals(Arrays.asList("{\"k\": 1234, \"big\": 340000000000, \"data\": \"0x0a22\", \"day\": \"2024-03-24\","
			+ " \"dbl\": 34.5, \"dec\": 34.25, \"flag\": true, \"name\": \"34\", \"tod\": \"08:30:44.000000000\","
			+ " \"ts\": \"2024-02-29 13:05:44.000Z\"}"), Cql.run("SELECT JSON * FROM bulk_it.items WHERE k = 1234"));
	}

	@Test
	void rejectedRowsAreNumberedAndTheToleranceAndRowLimitStopTheLoad() throws SQLException {
		// ORDER BY d makes d=n-1 the n-th source row.
		String source = "SELECT alt, num FROM digits ORDER BY d";
		DDBulkLoad load = bulkLoad("bulk_it.counts", 20);
		StringWriter log = new StringWriter();
		load.setErrorLog(log);
		load.setErrorTolerance(3);
		try (Statement st = conn.createStatement()) {
			// row 6 fails in the driver, rows 8 and 24 in the server: 8 is sent as the 7th row
			assertEquals(47, load.load(st.executeQuery(source)));
			assertEquals(50, load.getProcessedRows());
			// Failed numbers are 1-based source row numbers: d=5 (num is "five") is row 6, and the
			// null alt at d=7 and d=23 gives rows 8 and 24.
			assertEquals(List.of(6L, 8L, 24L), load.getFailedRowNumbers());
			assertTrue(log.toString().contains("Row number=8\r\n") && log.toString().contains("Row number=24\r\n"), log.toString());
			assertEquals(List.of("{\"count\": 47}"), Cql.run("SELECT JSON COUNT(*) FROM bulk_it.counts"));

			// A tolerance of 2 is below the three failures, so the load raises 6175; the failed
			// list still reads 6, 8, 24.
			load.setErrorTolerance(2);
			SQLException e = assertThrows(SQLException.class, () -> load.load(st.executeQuery(source)));
			assertEquals(6175, e.getErrorCode());
			assertEquals(List.of(6L, 8L, 24L), load.getFailedRowNumbers());

			// With tolerance -1 and max rows 30, load returns 30 and leaves warning 6173 with
			// SQLState 01000 on the load object.
			load.setErrorTolerance(-1);
			load.setMaxRows(30);
			assertEquals(30, load.load(st.executeQuery(source)));
			assertEquals(6173, load.getWarnings().getErrorCode());
			assertEquals("01000", load.getWarnings().getSQLState());

			// a start the server refuses opens no job: its own error is reported
			e = assertThrows(SQLException.class, () -> bulkLoad("bulk_it.nosuch", 0).load(st.executeQuery(source)));
			assertTrue(e.getMessage().toLowerCase().contains("nosuch"), e.getMessage());
		}
	}
}
