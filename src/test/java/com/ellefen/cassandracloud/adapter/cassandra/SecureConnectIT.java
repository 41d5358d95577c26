package com.ellefen.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.stubs.MetadataService;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TLS sessions from the store options, and secure connect bundles through the metadata service
 * stand-in of stubs/, to the test Cassandra's TLS port.
 */
class SecureConnectIT {

	static final String TLS = System.getProperty("cassandra.tls.dir", "/tmp/cassandra-jdbc-test/data/tls");
	static final String TRUST = TLS + "/truststore.jks";

	@TempDir
	static Path dir;
	static String client; // the client's key, made by keytool; the services trust it
	static HttpsServer service, failing, badPort;

	@BeforeAll
	static void clientKeyAndServices() throws Exception {
		client = dir.resolve("identity.jks").toString();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=client", "-keystore", client,
				"-storetype", "JKS", "-storepass", "cassandra", "-keypass", "cassandra").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		String node = "127.0.0.1:" + new TestConnection().port;
		service = MetadataService.start(0, TLS + "/keystore.jks", "cassandra", client, node);
		failing = MetadataService.start(0, TLS + "/keystore.jks", "cassandra", client, null);
		badPort = MetadataService.start(0, TLS + "/keystore.jks", "cassandra", client, "127.0.0.1:none");
	}

	@AfterAll
	static void stopServices() {
		for (HttpsServer server : new HttpsServer[] { service, failing, badPort }) {
			if (server != null) {
				server.stop(0);
			}
		}
	}

	@Test
	void tlsWithStoreOptionsRunsAQuery() {
		TestConnection options = tls(TRUST);
		options.keyStore = client;
		options.certHost = "localhost";
		assertQueryRuns(options);
		options = tls("");
		options.validate = false; // no trust store needed
		assertQueryRuns(options);
	}

	@Test
	void tlsFailsOnAWrongTrustStoreOrHostName() {
		assertFails(tls(client), "The secure connection could not be set up", "PKIX");
		TestConnection options = tls(TRUST);
		options.certHost = "otherhost";
		assertFails(options, "The secure connection could not be set up", "otherhost");
	}

	@Test
	void bundleConnectsThroughTheMetadataService() throws Exception {
		assertQueryRuns(bundle(service));
		// useconninfo: the service at the server name and port, the stores from the options
		TestConnection options = tls(TRUST);
		options.encryption = "";
		options.bundle = "useconninfo";
		options.port = service.getAddress().getPort();
		options.keyStore = client;
		assertQueryRuns(options);
	}

	@Test
	void bundleFailsWhenItsServiceAnswersAnError() throws Exception {
		assertFails(bundle(failing), "Failed to retrieve secure connect metadata", "503");
		assertFails(bundle(badPort), "Failed to retrieve secure connect metadata", "does not contain a valid port");
	}

	static TestConnection tls(String trustStore) {
		TestConnection options = new TestConnection();
		options.encryption = "SSL";
		options.trustStore = trustStore;
		return options;
	}

	/** A bundle as the cloud service gives it: config.json naming the service, and the two stores. */
	static TestConnection bundle(HttpsServer service) throws Exception {
		Path zip = dir.resolve("bundle-" + service.getAddress().getPort() + ".zip");
		String config = "{\"host\":\"127.0.0.1\",\"port\":" + service.getAddress().getPort()
				+ ",\"keyStorePassword\":\"cassandra\",\"trustStorePassword\":\"cassandra\"}";
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (Object[] entry : new Object[][] { { "config.json", config.getBytes(StandardCharsets.UTF_8) },
					{ "identity.jks", Files.readAllBytes(Path.of(client)) }, { "trustStore.jks", Files.readAllBytes(Path.of(TRUST)) } }) {
				out.putNextEntry(new ZipEntry((String) entry[0]));
				out.write((byte[]) entry[1]);
			}
		}
		TestConnection options = new TestConnection();
		options.bundle = zip.toString();
		return options;
	}

	static void assertQueryRuns(TestConnection options) {
		CassandraProtocol protocol = TestConnection.open(options, 4);
		assertTrue(protocol.connection.getSocket() instanceof SSLSocket);
		assertTrue(protocol.getColumnNames()[0].matches("\\d+\\.\\d+.*")); // SELECT release_version
		protocol.connection.close();
	}

	static void assertFails(TestConnection options, String message, String detail) {
		DriverException e = assertThrows(DriverException.class, () -> options.connect(4));
		assertEquals("08001", e.getSqlState());
		assertTrue(e.getMessage().startsWith(message) && e.getMessage().contains(detail), e.getMessage());
	}
}
