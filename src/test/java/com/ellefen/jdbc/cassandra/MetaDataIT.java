/*
 * Creates keyspace meta_it through Cql.run and connects through a CassandraDataSource built by
 * dataSource. The first test checks what DatabaseMetaData reports for server, keyspaces, tables,
 * columns, keys and types, including patterns that match nothing. The second sends a data source
 * through getReference and CassandraDataSourceFactory and compares every readable bean property of
 * the copy. After all tests the shared connection is closed and the engine's localhost_* files in
 * the working directory are deleted.
 */
package com.ellefen.jdbc.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.cassandracloud.adapter.cassandra.Cql;
import com.ellefen.jdbcx.cassandra.CassandraDataSource;
import com.ellefen.jdbcx.cassandra.CassandraDataSourceFactory;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The data source with its JNDI round trip and the DatabaseMetaData of its connection, against
 * the test Cassandra.
 */
class MetaDataIT {
	static Connection conn;

	/**
	 * A data source with the default server name, localhost: the engine keeps one database per
	 * server name, loaded at its first connection, so this keyspace is seen apart from
	 * CassandraDriverIT's (on 127.0.0.1).
	 */
	static CassandraDataSource dataSource() {
		CassandraDataSource ds = new CassandraDataSource();
		// The port comes from the cassandra.port system property; if it is absent, parseInt throws
		// NumberFormatException.
		ds.setPortNumber(Integer.parseInt(System.getProperty("cassandra.port")));
		ds.setKeyspaceName("meta_it");
		ds.setUser("cassandra");
		ds.setPassword("cassandra");
		return ds;
	}

	@BeforeAll
	static void open() throws SQLException {
		Cql.run("DROP KEYSPACE IF EXISTS meta_it",
			"CREATE KEYSPACE meta_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
			"CREATE TABLE meta_it.items (part text, id int, price decimal, tags list<text>, PRIMARY KEY ((part), id))",
			"CREATE TABLE meta_it.notes (id int PRIMARY KEY, body text)",
			"INSERT INTO meta_it.notes (id, body) VALUES (1, 'one')");
		conn = dataSource().getConnection();
	}

	@AfterAll
	static void close() throws Exception {
		if (conn != null)
			conn.close();
		// A data source has no persistenceInfo: the engine's files are in the working directory.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("."), "localhost_*")) {
			for (Path f : files)
				Files.delete(f);
		}
	}

	/** The rows of a result set: columns joined by ',', rows by ';'. */
	static String rows(ResultSet rs, String... columns) throws SQLException {
		// Columns are read by label; the result set is closed, and no rows give an empty string.
		List<String> rows = new ArrayList<>();
		while (rs.next()) {
			List<String> row = new ArrayList<>();
			for (String c : columns)
				row.add(rs.getString(c));
			rows.add(String.join(",", row));
		}
		rs.close();
		return String.join(";", rows);
	}

	@Test
	void describesServerKeyspaceTablesColumnsKeysAndTypes() throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		// The regex removes everything up to ': "' and from the next quote on, leaving only the
		// release_version text.
		String version = Cql.run("SELECT JSON release_version FROM system.local").get(0).replaceAll(".*: \"|\".*", "");
		assertEquals("Apache Cassandra", md.getDatabaseProductName());
		assertEquals(version, md.getDatabaseProductVersion());
		// Major and minor plus whatever follows the first two numbers must rebuild the full
		// version string.
		assertEquals(version, md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion() + version.replaceAll("^\\d+\\.\\d+", ""));

		// Other keyspaces exist too, so meta_it need only be one ';'-separated entry.
		assertTrue(rows(md.getSchemas(), "TABLE_SCHEM").matches("(.*;)?meta_it(;.*)?"));
		// The escaped underscore matches a literal '_'.
		assertEquals("meta_it", rows(md.getSchemas(null, "meta\\_%"), "TABLE_SCHEM"));
		// The list column tags shows up as its own table, items_tags.
		assertEquals("items,TABLE;items_tags,TABLE;notes,TABLE",
			rows(md.getTables(null, "meta_it", "%", new String[] {"TABLE"}), "TABLE_NAME", "TABLE_TYPE"));
		// An empty catalog and null types still match both items tables.
		assertEquals("items;items_tags", rows(md.getTables("", "meta%", "it%", null), "TABLE_NAME"));

		// Codes 4 and 12 are Types.INTEGER and Types.VARCHAR; the primary key id is not nullable.
		assertEquals("id,4,NO,1;body,12,YES,2",
			rows(md.getColumns(null, "meta_it", "notes", null), "COLUMN_NAME", "DATA_TYPE", "IS_NULLABLE", "ORDINAL_POSITION"));
		ResultSet rs = md.getColumns(null, "meta_it", "items", "price");
		assertTrue(rs.next());
		assertEquals(java.sql.Types.DECIMAL, rs.getInt("DATA_TYPE"));
		assertTrue(rs.getInt("COLUMN_SIZE") > 0);
		assertEquals(DatabaseMetaData.columnNullable, rs.getInt("NULLABLE"));
		rs.close();
		// Rows come sorted by column name: id is the clustering key with KEY_SEQ 2, and part is
		// the partition key with 1.
		assertEquals("id,2;part,1", rows(md.getPrimaryKeys(null, "meta_it", "items"), "COLUMN_NAME", "KEY_SEQ"));

		List<String> types = new ArrayList<>(List.of(rows(md.getTypeInfo(), "TYPE_NAME").split(";")));
		assertTrue(types.containsAll(List.of("boolean", "int", "bigint", "varchar", "blob", "decimal", "timestamp")), types.toString());
		// No type name may be listed twice.
		assertEquals(types.size(), types.stream().distinct().count(), types.toString());

		// Patterns and a catalog that match nothing.
		assertEquals("", rows(md.getTables(null, "meta_it", "no\\_such%", null), "TABLE_NAME"));
		// A non-null catalog matches no table.
		assertEquals("", rows(md.getTables("cat", null, null, null), "TABLE_NAME"));
		assertEquals("", rows(md.getColumns(null, "meta_it", "notes", "x%"), "COLUMN_NAME"));
		// A quote inside the pattern gives an empty result rather than an error.
		assertEquals("", rows(md.getSchemas(null, "meta_it'%"), "TABLE_SCHEM"));
	}

	@Test
	void dataSourceConnectsAndKeepsItsPropertiesThroughJndi() throws Exception {
		CassandraDataSource ds = dataSource();
		ds.setReadConsistency("one");
		ds.setNativeFetchSize(500);
		ds.setHostNameInCertificate("host");
		ds.setValidateServerCertificate(false);
		ds.setDescription("test");
		ds.setLoginTimeout(30);
		ds.setSecureConnectBundle("/no/such/bundle.zip");

		CassandraDataSource copy = (CassandraDataSource) new CassandraDataSourceFactory()
			.getObjectInstance(ds.getReference(), null, null, null);
		// Every readable bean property is compared except class, connection, reference and
		// parentLogger.
		for (PropertyDescriptor p : Introspector.getBeanInfo(CassandraDataSource.class).getPropertyDescriptors())
			if (p.getReadMethod() != null && !List.of("class", "connection", "reference", "parentLogger").contains(p.getName()))
				assertEquals(p.getReadMethod().invoke(ds), p.getReadMethod().invoke(copy), p.getName());
		assertEquals("/no/such/bundle.zip", copy.getSecureConnectBundle());

		// The bundle is cleared so the copy connects with its host and port settings.
		copy.setSecureConnectBundle(null);
		try (Connection c = copy.getConnection(); Statement st = c.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT body FROM notes WHERE id = 1");
			assertTrue(rs.next());
			assertEquals("one", rs.getString(1));
			assertFalse(rs.next());
		}
	}
}
