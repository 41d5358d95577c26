/*
 * Checks the registered driver without a server: which URLs it accepts, getPropertyInfo values and
 * hidden entries, the text main prints, and that connecting to a closed port fails with 08001 in
 * under ten seconds. System.out is swapped for a buffer around main and restored in finally, so
 * later output is unaffected even if main throws.
 */
package com.ellefen.jdbc.cassandracloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.jdbc.cassandra.CassandraDriver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CloudDriverTest {
	@Test
	void registersDescribesItselfAndFailsFastOnAClosedPort() throws Exception {
		Driver driver = DriverManager.getDriver("jdbc:ellefen:cassandra://localhost");
		assertTrue(driver instanceof CassandraDriver);
		assertTrue(driver.acceptsURL("JDBC:Ellefen:Cassandra://h"));
		assertFalse(driver.acceptsURL("jdbc:other://h"));
		// For a URL it does not accept, connect returns null rather than throwing, as JDBC drivers
		// do so that DriverManager can try the next driver.
		assertNull(driver.connect("jdbc:other://h", new Properties()));

		Map<String, DriverPropertyInfo> info = new HashMap<>();
		// The keys are stored as the driver reports them: portNumber comes from the URL,
		// readconsistency as given, and writeconsistency with its default quorum; databaseName is
		// absent.
		for (DriverPropertyInfo p : driver.getPropertyInfo("jdbc:ellefen:cassandra://h:1;ReadConsistency=one", null))
			info.put(p.name, p);
		assertEquals("1", info.get("portNumber").value);
		assertEquals("one", info.get("readconsistency").value);
		assertEquals("quorum", info.get("writeconsistency").value);
		assertTrue(info.containsKey("user"));
		assertFalse(info.containsKey("databaseName"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CassandraDriver.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text.startsWith("[ellefen][Cassandra JDBC Driver]Driver Version: 1.0 (0001)"), text);
		assertTrue(text.contains("jdbc:ellefen:cassandra://host[:port]"), text);
		assertTrue(text.contains("nativefetchsize        10000"), text);

		// Port 1 on loopback should refuse at once. The elapsed-time bound checks that the driver
		// gives up quickly instead of waiting out a long connect timeout.
		long start = System.currentTimeMillis();
		SQLException e = assertThrows(SQLException.class,
			() -> DriverManager.getConnection("jdbc:ellefen:cassandra://127.0.0.1:1;KeyspaceName=ks", "u", "p"));
		assertEquals("08001", e.getSQLState());
		assertTrue(System.currentTimeMillis() - start < 10000);
	}
}
