/*
 * Integration tests that open sessions on the test Cassandra through CassandraProtocol, each built
 * by TestConnection. One test logs in with v4 and v3 and checks the errors for bad passwords and
 * for v2. One test builds a table with one column per COLUMNS entry, writes two rows of literals
 * plus a row of only the key, and checks every column both decoded and formatted as text. The
 * other two tests page 25 wide rows while a second session uses the same connection, and read a
 * zero-byte tuple. Every read follows the same order: executeQuery, consumeRow per row, one decode
 * or format per selected column in select order, then finishResult; all tests share keyspace
 * proto_it.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.types.BytesValue;
import com.ellefen.cassandracloud.sql.types.DateValue;
import com.ellefen.cassandracloud.sql.types.TimeValue;
import com.ellefen.cassandracloud.sql.types.TimestampValue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Sessions to the test Cassandra through CassandraProtocol: login, every type decoded and
 * rendered, paging.
 */
class ProtocolSessionIT {

	@Test
	void sessionsOpenWithV4AndV3AndCheckThePassword() {
		// Each version gets a fresh TestConnection and socket; after login the test only requires
		// a server version number of at least 40000 and shows the version string if that fails.
		for (int version : new int[] { 4, 3 }) {
			TestConnection options = new TestConnection();
			CassandraProtocol protocol = CassandraProtocol.create(options.connect(version), options);
			assertEquals(3, protocol.startup()); // AUTHENTICATE
			assertEquals(1, protocol.getAuthType()); // password authenticator
			protocol.authenticate(1, options);
			ServerVersion server = new ServerVersion();
			server.readVersion(protocol.connection);
			assertTrue(server.getVersionNumber() >= 40000, server.getServerVersion());
		}
		// A wrong and an empty password both make open throw with SQL state 08004 and code 11007;
		// only the message text tells the two apart.
		for (String password : new String[] { "wrong", "" }) {
			TestConnection options = new TestConnection();
			options.password = password;
			DriverException e = assertThrows(DriverException.class, () -> TestConnection.open(options, 4));
			assertEquals("08004", e.getSqlState());
			assertEquals(11007, e.getErrorCode());
			assertTrue(e.getMessage().contains(password.isEmpty() ? "verify your login credentials" : "password are incorrect"), e.getMessage());
		}
		// Cassandra 5 answers a v2 STARTUP with a v2 error frame
		TestConnection options = new TestConnection();
		// Only startup runs here, so the error comes from the server's answer before any login is
		// tried.
		DriverException e = assertThrows(DriverException.class,
				() -> CassandraProtocol.create(options.connect(2), options).startup());
		assertTrue(e.getMessage().contains("unsupported protocol version (2)"), e.getMessage());
	}

	static final String UUID = "123e4567-e89b-12d3-a456-426614174000", TIMEUUID = "50554d6e-29bb-11e5-b345-feff819cdc9f";
	/**
	 * MS1 and MS2 are epoch milliseconds: 1577934245678 gives 1577934245 s and 678000000 ns, and
	 * -500 gives -1 s plus 500000000 ns, so a time before the epoch keeps its nanoseconds
	 * positive.
	 */
	static final long MS1 = 1577934245678L, MS2 = -500L;

	/** name, CQL type, then per row: literal, decoded value, text. */
	static final Object[][] COLUMNS = {
		{ "a", "ascii", "'abc'", "abc", "'abc'", "'Z'", "Z", "'Z'" },
		{ "t", "text", "'héllo'", "héllo", "'héllo'", "''", "", "''" },
		{ "vc", "varchar", "'x y'", "x y", "'x y'", "'q'", "q", "'q'" },
		{ "i", "int", "42", 42, "42", "-7", -7, "-7" },
		{ "bi", "bigint", "9000000000", 9000000000L, "9000000000", "-1", -1L, "-1" },
		{ "si", "smallint", "300", (short) 300, "300", "-2", (short) -2, "-2" },
		{ "ti", "tinyint", "7", (byte) 7, "7", "-128", (byte) -128, "-128" },
		{ "vi", "varint", "12345678901234567890", new BigDecimal("12345678901234567890"), "12345678901234567890", "-5", new BigDecimal(-5), "-5" },
		{ "de", "decimal", "3.14", new BigDecimal("3.14"), "3.14", "-0.001", new BigDecimal("-0.001"), "-0.001" },
		{ "f", "float", "1.5", 1.5, "1.5", "-0.25", -0.25, "-0.25" },
		{ "d", "double", "2.25", 2.25, "2.25", "1e300", 1e300, "1.0E300" },
		{ "b", "boolean", "true", true, "true", "false", false, "false" },
		{ "ts", "timestamp", "" + MS1, new TimestampValue(1577934245, 678000000), "'" + new Timestamp(MS1) + "'",
			"" + MS2, new TimestampValue(-1, 500000000), "'" + new Timestamp(MS2) + "'" },
		{ "dt", "date", "'2020-01-02'", date("2020-01-02"), "'2020-01-02'", "'1900-03-04'", date("1900-03-04"), "'1900-03-04'" },
		{ "tm", "time", "'01:02:03.000000005'", new TimeValue(3723, 5, 0), "'01:02:03.000000005'",
			"'23:59:59'", new TimeValue(86399, 0, 0), "'23:59:59.000000000'" },
		{ "du", "duration", "1y2mo3d4h", "1y2mo3d4h", "1y2mo3d4h", "-5s", "-5s", "-5s" },
		{ "u", "uuid", UUID, UUID, UUID, "00000000-0000-0000-0000-000000000001", "00000000-0000-0000-0000-000000000001", "00000000-0000-0000-0000-000000000001" },
		{ "tu", "timeuuid", TIMEUUID, TIMEUUID, TIMEUUID, "50554d6e-29bb-11e5-b345-feff819cdc9e", "50554d6e-29bb-11e5-b345-feff819cdc9e", "50554d6e-29bb-11e5-b345-feff819cdc9e" },
		{ "ip", "inet", "'127.0.0.1'", "127.0.0.1", "'127.0.0.1'", "'::1'", "0000:0000:0000:0000:0000:0000:0000:0001", "'0000:0000:0000:0000:0000:0000:0000:0001'" },
		{ "bl", "blob", "0x0aff", new BytesValue(new byte[] { 10, -1 }, false), "0x0aff", "0x", new BytesValue(new byte[0], false), "0x" },
		{ "l", "list<text>", "['a','b']", List.of("a", "b"), "['a', 'b']", "['c']", List.of("c"), "['c']" },
		{ "s", "set<int>", "{2,1}", List.of(1, 2), "{1, 2}", "{5}", List.of(5), "{5}" },
		{ "fs", "frozen<set<int>>", "{9}", List.of(9), "{9}", "{}", List.of(), "{}" },
		{ "m", "map<text,int>", "{'b':2,'a':1}", List.of("a", 1, "b", 2), "{'a': 1, 'b': 2}", "{'z':-1}", List.of("z", -1), "{'z': -1}" },
		{ "tp", "tuple<int,text>", "(3,'x')", Arrays.asList(3, "x"), "(3, 'x')", "(4,null)", Arrays.asList(4, null), "(4, null)" },
		{ "ad", "frozen<addr>", "{street:'Main',zip:12345}", "{street: 'Main', zip: 12345}", "{street: 'Main', zip: 12345}",
			"{street:'Side'}", "{street: 'Side', zip: null}", "{street: 'Side', zip: null}" },
	};

	/**
	 * The expected date is the epoch second of that day's midnight in the JVM's default zone, so
	 * it follows the machine's zone; in UTC 2020-01-02 gives 1577923200.
	 */
	static DateValue date(String iso) {
		return new DateValue(LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
	}

	@Test
	void everyTypeDecodesWithItsText() {
		CassandraProtocol protocol = TestConnection.open(new TestConnection(), 4);
		TypeRegistry registry = new TypeRegistry(4);
		// The builders grow together in the loop below: the table definition, the select list, the
		// VALUES lists of rows 1 and 2, and the shared INSERT column list.
		StringBuilder create = new StringBuilder("CREATE TABLE proto_it.all_types (k int PRIMARY KEY");
		StringBuilder select = new StringBuilder("SELECT k");
		StringBuilder[] insert = { new StringBuilder(" VALUES (1"), new StringBuilder(" VALUES (2") };
		StringBuilder names = new StringBuilder("INSERT INTO proto_it.all_types (k");
		// Each column is selected twice, and every read moves the channel past one value, so every
		// column gets two codecs: slot 2i decodes the first copy and slot 2i+1 formats the second.
		Codec[] codecs = new Codec[COLUMNS.length * 2];
		for (int i = 0; i < COLUMNS.length; i++) {
			Object[] c = COLUMNS[i];
			create.append(", ").append(c[0]).append(' ').append(c[1]);
			select.append(", ").append(c[0]).append(", ").append(c[0]);
			names.append(", ").append(c[0]);
			// Row 1 takes the literal at index 2 and row 2 the one at index 5; row 3 is inserted
			// with only its key.
			insert[0].append(", ").append(c[2]);
			insert[1].append(", ").append(c[5]);
			codecs[2 * i] = codec(registry, (String) c[1]);
			codecs[2 * i + 1] = codec(registry, (String) c[1]);
		}
		// The keyspace is dropped and recreated first so the type addr exists before the table
		// that uses frozen<addr>; the counter goes in its own table because a Cassandra counter
		// table holds only counters besides its key.
		run(protocol, "DROP KEYSPACE IF EXISTS proto_it",
				"CREATE KEYSPACE proto_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
				"CREATE TYPE proto_it.addr (street text, zip int)", create + ")",
				names + ")" + insert[0] + ")", names + ")" + insert[1] + ")", "INSERT INTO proto_it.all_types (k) VALUES (3)",
				"CREATE TABLE proto_it.counts (k int PRIMARY KEY, c counter)", "UPDATE proto_it.counts SET c = c + 5 WHERE k = 1");
		// The key is appended per row, so each query selects exactly one row.
		select.append(" FROM proto_it.all_types WHERE k = ");
		for (int row = 0; row < 3; row++) {
			assertEquals(1, protocol.executeQuery(select.toString() + (row + 1), false));
			protocol.consumeRow();
			// The first selected column is k, which must equal the row number.
			assertEquals(row + 1, registry.lookup("int").decode(protocol.channel));
			for (int i = 0; i < COLUMNS.length; i++) {
				Object[] c = COLUMNS[i];
				String type = (String) c[1];
				// "<" also matches frozen<addr>, which is why the addr case is tested separately
				// below.
				boolean container = type.contains("<");
				// row 3 is all nulls: collections have no elements, a tuple null members
				Object expected = row < 2 ? c[3 + 3 * row] : !container || type.endsWith("addr>") ? null
						: type.startsWith("tuple") ? Arrays.asList(null, null) : List.of();
				// Row indexes 0 and 1 read the expected text at 4 and 7; in row 3 scalars format
				// as the word null while containers format to a Java null.
				String text = row < 2 ? (String) c[4 + 3 * row] : container ? null : "null";
				assertEquals(expected, decode(protocol, registry, type, codecs[2 * i]), c[0] + " row " + (row + 1));
				assertEquals(text, codecs[2 * i + 1].formatValue(protocol.channel), c[0] + " text row " + (row + 1));
			}
			// Each result is finished before the next query is sent on the same protocol.
			protocol.finishResult();
		}
		assertEquals(1, protocol.executeQuery("SELECT c FROM proto_it.counts", false));
		protocol.consumeRow();
		assertEquals(5L, registry.lookup("counter").decode(protocol.channel));
		protocol.finishResult();
	}

	/**
	 * Every statement, DDL included, goes through executeUpdate, and no result rows are read.
	 */
	static void run(CassandraProtocol protocol, String... cql) {
		for (String statement : cql) {
			protocol.executeUpdate(statement, false);
		}
	}

	/** The codec of a column type as the metadata writes it, e.g. list(text) or usertype[addr](street:text,zip:int). */
	static Codec codec(TypeRegistry registry, String cqlType) {
		// Rewrites a CQL type into the metadata form: frozen<set<int>> becomes set<int> and then
		// set(int); for list<frozen<tuple<int,text>>> the ">>" replacement turns ">>>" into ">>",
		// giving list(tuple(int,text)).
		String type = cqlType.replace("frozen<addr>", "usertype[addr](street:text,zip:int)").replace("frozen<", "").replace(">>", ">")
				.replace('<', '(').replace('>', ')');
		// The codec is looked up by the leading name only, and parseTypes then reads the arguments
		// from that position.
		int end = TypeParser.skipIdentifier(type, 0);
		Codec codec = registry.lookup(type.substring(0, end));
		codec.parseTypes(type, end);
		return codec;
	}

	/** A scalar as its codec decodes it; a collection through the session's element readers, as a list. */
	static Object decode(CassandraProtocol protocol, TypeRegistry registry, String cqlType, Codec codec) {
		// The regex strips everything up to the last '<' and from the first '>' after it:
		// map<text,int> gives [text, int], frozen<set<int>> gives [int], and a plain int gives
		// [int].
		String[] args = cqlType.replaceAll(".*<|>.*", "").split(",");
		ColumnDescriptor first = () -> registry.lookup(args[0]);
		ProtocolHandler reader;
		// contains("set") catches frozen<set<int>> as well as set<int>; the map reader gets a
		// second descriptor for its values.
		if (cqlType.startsWith("list")) {
			reader = protocol.createReader(protocol.connection.factory, first, false);
		} else if (cqlType.contains("set")) {
			reader = protocol.createReader(protocol.connection.factory, first);
		} else if (cqlType.startsWith("map")) {
			reader = protocol.createReader(protocol.connection.factory, first, () -> registry.lookup(args[1]));
		} else if (cqlType.startsWith("tuple")) {
			// The tuple is returned as a two-item list, matching the Arrays.asList values in
			// COLUMNS.
			return Arrays.asList(codec.decode(protocol.channel, 1, true), codec.decode(protocol.channel, 2, false));
		} else if (cqlType.equals("frozen<addr>")) {
			// The user type is compared by its formatted text, so COLUMNS gives the same string as
			// both the decoded value and the text.
			return codec.formatValue(protocol.channel);
		} else {
			return codec.decode(protocol.channel);
		}
		// execute returns the element count; a map yields a key and a value per entry, so
		// {'a':1,'b':2} gives n = 2 and four getValue calls, a, 1, b, 2.
		int n = reader.execute(protocol.channel.stream, null, true);
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < n * (cqlType.startsWith("map") ? 2 : 1); i++) {
			values.add(reader.getValue());
		}
		return values;
	}

	@Test
	void pagesThroughMoreRowsThanOneFetchWhileAnotherSessionUsesTheSocket() {
		TestConnection options = new TestConnection();
		// With 10 rows per fetch, 25 rows come in pages of 10, 10 and 5, which the three-page
		// check below relies on.
		options.fetchSize = 10;
		CassandraProtocol protocol = TestConnection.open(options, 3);
		run(protocol, "CREATE KEYSPACE IF NOT EXISTS proto_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
				"DROP TABLE IF EXISTS proto_it.pages", "CREATE TABLE proto_it.pages (k int, c int, v text, PRIMARY KEY (k, c))");
		String text = "v".repeat(3000); // a page of 10 rows is larger than the socket buffer
		// Rows share partition key 1 and use clustering 0 to 24, and each text ends in its
		// clustering number so every row can be matched to its c.
		for (int c = 0; c < 25; c++) {
			run(protocol, "INSERT INTO proto_it.pages (k, c, v) VALUES (1, " + c + ", '" + text + c + "')");
		}
		TypeRegistry registry = new TypeRegistry(3);
		List<Object> values = new ArrayList<Object>();
		int pages = 0;
		// The loop stops when fetchNextPage reports 0 rows, after the last page.
		for (int rows = protocol.executeQuery("SELECT c, v FROM proto_it.pages WHERE k = 1", false); rows > 0; rows = protocol.fetchNextPage()) {
			pages++;
			for (int r = 0; r < rows; r++) {
				protocol.consumeRow();
				values.add(registry.lookup("int").decode(protocol.channel));
				assertEquals(text + values.get(values.size() - 1), registry.lookup("text").decode(protocol.channel));
				// The second session runs only once, after the first row, while the rest of the
				// first page is still unread.
				if (values.size() == 1) {
					// a second session on the same socket: the rest of this page is set aside first
					new ServerVersion().readVersion(protocol.connection);
				}
			}
		}
		protocol.finishResult();
		assertEquals(3, pages);
		assertEquals(25, values.size());
		// Rows come back in clustering order, so the last value read is 24.
		assertEquals(24, values.get(24));
	}

	@Test
	void aTupleOfNoBytesReadsAsNullAndTheColumnsAfterItStayInStep() {
		CassandraProtocol protocol = TestConnection.open(new TestConnection(), 4);
		run(protocol, "CREATE KEYSPACE IF NOT EXISTS proto_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
				"DROP TABLE IF EXISTS proto_it.empty_tuple",
				"CREATE TABLE proto_it.empty_tuple (k int PRIMARY KEY, tp tuple<int,text>, lt list<frozen<tuple<int,text>>>, i int)");
		// Cassandra keeps a tuple value of no bytes, also as a list element
		protocol.executeUpdate("INSERT INTO proto_it.empty_tuple (k, tp, lt, i) VALUES (1, ?, ?, 7)", new byte[][] { {}, { 0, 0, 0, 1, 0, 0, 0, 0 } });
		TypeRegistry registry = new TypeRegistry(4);
		// The list was bound as an int count of 1 followed by an element length of 0, so its
		// single element is also a zero-byte tuple.
		assertEquals(1, protocol.executeQuery("SELECT tp, lt, i FROM proto_it.empty_tuple", false));
		protocol.consumeRow();
		assertNull(codec(registry, "tuple<int,text>").formatValue(protocol.channel));
		assertEquals("[null]", codec(registry, "list<frozen<tuple<int,text>>>").formatValue(protocol.channel));
		// Reading 7 after the two columns shows that each zero-byte value took exactly its own
		// bytes from the row.
		assertEquals(7, registry.lookup("int").decode(protocol.channel));
		protocol.finishResult();
	}
}
