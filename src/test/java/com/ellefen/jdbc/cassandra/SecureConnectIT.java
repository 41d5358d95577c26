/*
 * Integration tests that open TLS connections to the test Cassandra in two ways: from trust and
 * key store options given in the URL or on the data source, or from a secure connect bundle whose
 * config.json points at a local HTTPS metadata service. The BeforeAll step creates a client key
 * pair with keytool, starts three metadata services that share one server keystore and differ only
 * in the node address they are given, and seeds the tls_it keyspace. Each test then either reads
 * one known row or checks the 08001 failure text. The client key and the bundles live in the
 * shared TempDir.
 */
package com.ellefen.jdbc.cassandra;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cassandracloud.adapter.cassandra.Cql;
import com.ellefen.jdbcx.cassandra.CassandraDataSource;
import com.ellefen.stubs.MetadataService;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * TLS from the URL's store options, and secure connect bundles through the metadata service
 * stand-in of stubs/, to the test Cassandra's TLS port, by DriverManager and CassandraDataSource.
 */
class SecureConnectIT {

	/**
	 * The directory defaults to the local test path unless the cassandra.tls.dir system property
	 * overrides it; truststore.jks and keystore.jks under it are the server side's stores, reused
	 * below both for trust and for the services' own key.
	 */
	static final String TLS = System.getProperty("cassandra.tls.dir", "/tmp/cassandra-jdbc-test/data/tls");
	static final String TRUST = TLS + "/truststore.jks";
	/**
	 * NODE joins the cassandra.host and cassandra.port system properties as host:port; if either
	 * is unset, string concatenation puts the text "null" in its place, so both properties have to
	 * be passed.
	 */
	static final String PORT = System.getProperty("cassandra.port"), NODE = System.getProperty("cassandra.host") + ":" + PORT;

	@TempDir
	static Path dir;
	static String client; // the client's key, made by keytool; the services trust it
	static HttpsServer service, failing, badPort;

	@BeforeAll
	static void clientKeyAndServices() throws Exception {
		client = dir.resolve("identity.jks").toString();
		// keytool is taken from the running JDK's bin directory, so no PATH lookup is involved;
		// inheritIO sends its output to the test console, and a non-zero exit fails BeforeAll and
		// with it every test in the class.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=client", "-keystore", client,
				"-storetype", "JKS", "-storepass", "cassandra", "-keypass", "cassandra").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// Port 0 lets each service pick a free port, which is read back later through
		// getAddress().getPort(). The last argument is the node address: the real node, null, or
		// an address whose port part is not a number. The tests below expect these to give a
		// working connection, a 503, and an invalid-port error respectively.
		service = MetadataService.start(0, TLS + "/keystore.jks", "cassandra", client, NODE);
		failing = MetadataService.start(0, TLS + "/keystore.jks", "cassandra", client, null);
		badPort = MetadataService.start(0, TLS + "/keystore.jks", "cassandra", client, "127.0.0.1:none");
		Cql.run("DROP KEYSPACE IF EXISTS tls_it",
			"CREATE KEYSPACE tls_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
			"CREATE TABLE tls_it.notes (id int PRIMARY KEY, body text)",
			"INSERT INTO tls_it.notes (id, body) VALUES (1, 'one')");
	}

	@AfterAll
	static void stopServices() throws Exception {
		// The null check covers a BeforeAll that failed part way, leaving the later servers unset.
		for (HttpsServer server : new HttpsServer[] { service, failing, badPort }) {
			if (server != null) {
				server.stop(0);
			}
		}
		// A data source has no persistenceInfo: the engine's files are in the working directory.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("."), "{localhost,tlsbundle}*")) {
			for (Path f : files)
				Files.delete(f);
		}
	}

	@Test
	void tlsWithStoreOptionsRunsAQuery() throws SQLException {
		// Full mutual TLS: the options trust the server, present the client key, and expect
		// localhost in the server certificate.
		assertQueryRuns(NODE, "EncryptionMethod=SSL;TrustStore=" + TRUST + ";TrustStorePassword=cassandra;KeyStore="
				+ client + ";KeyStorePassword=cassandra;KeyPassword=cassandra;HostNameInCertificate=localhost");
		assertQueryRuns(NODE, "EncryptionMethod=SSL;ValidateServerCertificate=false"); // no trust store needed
		// No server name is set here, so the data source's default host is used together with the
		// test port.
		CassandraDataSource ds = dataSource();
		ds.setPortNumber(Integer.parseInt(PORT));
		ds.setEncryptionMethod("SSL");
		ds.setTrustStore(TRUST);
		ds.setTrustStorePassword("cassandra");
		ds.setKeyStore(client);
		ds.setKeyStorePassword("cassandra");
		assertQueryRuns(ds);
		// Only the expected host name changes from the working setup, so the failure has to name
		// otherhost.
		ds.setHostNameInCertificate("otherhost");
		assertFails(ds::getConnection, "The secure connection could not be set up", "otherhost");
	}

	@Test
	void tlsFailsOnAWrongTrustStoreOrHostName() {
		// The client's own keystore is used as the trust store; it does not hold the server's
		// certificate, so certificate path (PKIX) validation fails.
		assertFails(() -> connect(NODE, "EncryptionMethod=SSL;TrustStore=" + client + ";TrustStorePassword=cassandra"),
				"The secure connection could not be set up", "PKIX");
		assertFails(() -> connect(NODE, "EncryptionMethod=SSL;TrustStore=" + TRUST
				+ ";TrustStorePassword=cassandra;HostNameInCertificate=otherhost"), "The secure connection could not be set up", "otherhost");
	}

	@Test
	void bundleConnectsThroughTheMetadataService() throws Exception {
		String bundle = bundle(service);
		// the server named is the data source's default, as the engine keeps one identity per bundle
		assertQueryRuns("localhost", "SecureConnectBundle=" + bundle);
		CassandraDataSource ds = dataSource();
		ds.setSecureConnectBundle(bundle);
		assertQueryRuns(ds);
		// useconninfo: the service at the server name and port, the stores from the options
		assertQueryRuns("127.0.0.1:" + service.getAddress().getPort(), "SecureConnectBundle=useconninfo;TrustStore=" + TRUST
				+ ";TrustStorePassword=cassandra;KeyStore=" + client + ";KeyStorePassword=cassandra");
	}

	@Test
	void bundleFailsWhenItsServiceAnswersAnError() throws Exception {
		assertFails(() -> connect("127.0.0.1", "SecureConnectBundle=" + bundle(failing)), "Failed to retrieve secure connect metadata", "503");
		assertFails(() -> connect("127.0.0.1", "SecureConnectBundle=" + bundle(badPort)), "Failed to retrieve secure connect metadata",
				"does not contain a valid port");
	}

	/**
	 * The data source carries only the keyspace and credentials; callers add port, TLS or bundle
	 * settings before getConnection.
	 */
	static CassandraDataSource dataSource() {
		CassandraDataSource ds = new CassandraDataSource();
		ds.setKeyspaceName("tls_it");
		ds.setUser("cassandra");
		ds.setPassword("cassandra");
		return ds;
	}

	/**
	 * persistenceInfo sends the engine's files into the TempDir, and the caller's options are
	 * appended last after a semicolon.
	 */
	static Connection connect(String server, String options) throws SQLException {
		return DriverManager.getConnection("jdbc:ellefen:cassandra://" + server + ";KeyspaceName=tls_it;persistenceInfo=" + dir + ";"
				+ options, "cassandra", "cassandra");
	}

	/** A bundle as the cloud service gives it: config.json naming the service, and the two stores. */
	static String bundle(HttpsServer service) throws Exception {
		// The service port in the file name keeps bundles for different services from overwriting
		// one another, and the tlsbundle prefix also falls under the AfterAll cleanup glob.
		Path zip = dir.resolve("tlsbundle-" + service.getAddress().getPort() + ".zip");
		String config = "{\"host\":\"127.0.0.1\",\"port\":" + service.getAddress().getPort()
				+ ",\"keyStorePassword\":\"cassandra\",\"trustStorePassword\":\"cassandra\"}";
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			// Each pair is an entry name and its bytes: identity.jks is the keytool client key and
			// trustStore.jks is the test Cassandra trust store.
			for (Object[] entry : new Object[][] { { "config.json", config.getBytes(StandardCharsets.UTF_8) },
					{ "identity.jks", Files.readAllBytes(Path.of(client)) }, { "trustStore.jks", Files.readAllBytes(Path.of(TRUST)) } }) {
				out.putNextEntry(new ZipEntry((String) entry[0]));
				out.write((byte[]) entry[1]);
			}
		}
		return zip.toString();
	}

	static void assertQueryRuns(String server, String options) throws SQLException {
		assertQueryRuns(connect(server, options));
	}

	static void assertQueryRuns(CassandraDataSource ds) throws SQLException {
		assertQueryRuns(ds.getConnection());
	}

	static void assertQueryRuns(Connection c) throws SQLException {
		// try (c) closes the connection after the check, also when an assertion fails. Row 1 of
		// notes holds 'one' from the BeforeAll insert.
		try (c) {
			ResultSet rs = c.createStatement().executeQuery("SELECT body FROM notes WHERE id = 1");
			assertTrue(rs.next());
			assertEquals("one", rs.getString(1));
		}
	}

	/**
	 * Every connection failure must carry SQLState 08001 and contain both texts; if it does not,
	 * the full message becomes the assertion message.
	 */
	static void assertFails(Executable connect, String message, String detail) {
		SQLException e = assertThrows(SQLException.class, connect);
		assertEquals("08001", e.getSQLState());
		assertTrue(e.getMessage().contains(message) && e.getMessage().contains(detail), e.getMessage());
	}
}
