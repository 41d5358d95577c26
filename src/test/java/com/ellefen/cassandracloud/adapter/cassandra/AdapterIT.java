/*
 * Integration tests of the Cassandra adapter against a live server given by the cassandra.host and
 * cassandra.port system properties. A static setup drops and recreates keyspace adapter_it with
 * its types, tables and indexes through one CassandraSession. Each test then opens the schema
 * through MetaDatabase, which writes .config and .native files into a shared temp directory. The
 * tests check the mapped table catalog and its persisted files, row batch writes with their
 * rejected rows, and which WHERE conditions become CQL. They share the keyspace and the static
 * database field, which each open() replaces.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.cassandracloud.adapter.AdapterContext;
import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.RowBuffer;
import com.ellefen.cassandracloud.adapter.RowBatch;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.adapter.metadata.MetaDatabase;
import com.ellefen.cassandracloud.adapter.metadata.NativeMetadata;
import com.ellefen.cassandracloud.adapter.metadata.TableCatalog;
import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.adapter.query.AndExpression;
import com.ellefen.cassandracloud.adapter.query.ArrayEvalNode;
import com.ellefen.cassandracloud.adapter.query.ColumnRefNode;
import com.ellefen.cassandracloud.adapter.query.EvaluatorNode;
import com.ellefen.cassandracloud.adapter.query.QueryExpression;
import com.ellefen.cassandracloud.adapter.query.ValueCollector;
import com.ellefen.cassandracloud.adapter.query.ValueProvider;
import com.ellefen.cassandracloud.sql.types.DataType;
import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.types.BytesValue;
import com.ellefen.cassandracloud.sql.types.TimestampValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The adapter against the test Cassandra, opened through MetaDatabase as the engine opens it.
 */
class AdapterIT {

    static final String URL = "servername=" + System.getProperty("cassandra.host", "127.0.0.1")
            + ";portnumber=" + System.getProperty("cassandra.port", "19042")
            + ";userid=cassandra;password=cassandra;keyspacename=adapter_it";

    /**
     * Static, so one directory serves the whole class and a later open() finds the .config and
     * .native files an earlier one wrote.
     */
    @TempDir
    static Path dir;

    /**
     * Kept open after setup; tests use it to insert rows, to update a native schema and to reach
     * the server through a raw protocol.
     */
    static CassandraSession session;
    static MetaDatabase database;

    @BeforeAll
    static void createKeyspace() {
        CassandraAdapter adapter = new CassandraAdapter("Cassandra");
        // The adapter parses the URL into its settings and creates the entry; for the Cassandra
        // adapter that entry is a CassandraSession.
        session = (CassandraSession) adapter.createEntry(new AdapterContext("test"), adapter.parseUrl(URL), null);
        // DROP comes first so each run starts from an empty keyspace, and type addr is created
        // before the table whose home column uses it.
        for (String cql : new String[] {
                "DROP KEYSPACE IF EXISTS adapter_it",
                "CREATE KEYSPACE adapter_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
                "CREATE TYPE adapter_it.addr (street text, settings int)",
                // a field type the driver has no type for: the schema loads without this type
                "CREATE TYPE adapter_it.embedding (label text, v vector<float, 2>)",
                "CREATE TABLE adapter_it.orders (region text, shop int, day int, seq int, owner text static,"
                        + " status text, tags set<text>, items list<int>, props map<text,int>, pos tuple<int,text>,"
                        + " home frozen<addr>, PRIMARY KEY ((region, shop), day, seq))",
                "CREATE INDEX ON adapter_it.orders (status)",
                "CREATE INDEX ON adapter_it.orders (tags)",
                "CREATE TABLE adapter_it.shops (id int PRIMARY KEY, name text)",
                "CREATE TABLE adapter_it.kinds (id int PRIMARY KEY, note text, data blob, at timestamp, amount decimal, pos tuple<text,decimal>)"}) {
            session.executeUpdate(cql);
        }
    }

    /** A constant of a condition, as the engine hands it to the adapter. */
    record Value(Object value) implements ValueProvider {
        /**
         * Returns the same constant whatever type is asked for, and reports no type of its own.
         */
        public Object getValue(Listener listener, DataType type) { return value; }
        public Object getValue(Listener listener) { return value; }
        public DataType getType() { return null; }
        public Object[] getValues(Listener listener, DataType type) { return new Object[] {value}; }
        public Object[] getValues(Listener listener) { return new Object[] {value}; }
        public boolean isColumnSet(int index) { return false; }
    }

    /**
     * Wraps one column of the table and one constant in an EvaluatorNode; kind is the comparison
     * code, passed through unchanged.
     */
    static QueryExpression compare(int kind, TableMetadata table, String column, Object value) {
        return new EvaluatorNode(kind, new ColumnRefNode(table.getFieldByName(column)), new Value(value));
    }

    static AdapterContext open() {
        // Properties name the adapter, its connection string, the keyspace, a user and the
        // directory for persisted files.
        DatabaseProperties props = new DatabaseProperties();
        props.setProperty("cloudadapter", "Cassandra");
        props.setProperty("cloudconnectionstring", URL);
        props.setProperty("cloudschema", "adapter_it");
        props.setProperty("clouduser", "test");
        props.setProperty("cloudpersistenceinfo", dir.toString());
        // Each call replaces the static database, so getSchema and getTable afterwards read the
        // latest open.
        database = new MetaDatabase("Cassandra", "adapterdb");
        return database.open(props, new EngineSession(props));
    }

    /**
     * Renders each adapter_it table as name(field:type,...) with * after key fields and the
     * java.sql.Types number, so shops gives shops(id*:4,name:12).
     */
    static List<String> describe(TableCatalog catalog) {
        List<String> tables = new ArrayList<>();
        for (int i = 0; i < catalog.getCount(); i++) {
            TableMetadata t = catalog.get(i);
            if (!t.getSchema().getName().equals("adapter_it")) {
                continue;
            }
            StringBuilder b = new StringBuilder(t.getName()).append('(');
            for (int j = 0; j < t.getFieldCount(); j++) {
                FieldMetadata f = t.getField(j);
                b.append(j == 0 ? "" : ",").append(f.getName()).append(f.isPrimaryKey() ? "*" : "")
                        .append(':').append(f.getJdbcType());
            }
            tables.add(b.append(')').toString());
        }
        // Sorting by natural order makes the list independent of the catalog's order.
        tables.sort(null);
        return tables;
    }

    static FieldMetadata[] fields(TableMetadata table) {
        FieldMetadata[] all = new FieldMetadata[table.getFieldCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = table.getField(i);
        }
        return all;
    }

    @Test
    void opensKeyspaceAsTablesAndReadsTheFilesBack() throws Exception {
        AdapterContext context = open();
        TableCatalog catalog = database.getSchema();
        // Short names for the two commonest types keep the expected strings readable.
        int v = Types.VARCHAR, i = Types.INTEGER;
        // Expected catalog: key fields first and the rest alphabetical, a tuple split into pos_1
        // and pos_2, the frozen addr flattened into home_ fields, a blob as LONGVARBINARY, and
        // each set, list and map as a child table orders_<column> keyed by the parent's key fields
        // prefixed with orders_; the list adds current_list_index, the map keycol and valuecol.
        assertEquals(Arrays.asList(
                "kinds(id*:" + i + ",amount:" + Types.DECIMAL + ",at:" + Types.TIMESTAMP + ",data:" + Types.LONGVARBINARY
                        + ",note:" + v + ",pos_1:" + v + ",pos_2:" + Types.DECIMAL + ")",
                "orders(region*:" + v + ",shop*:" + i + ",day*:" + i + ",seq*:" + i + ",home_street:" + v
                        + ",home_settings:" + i + ",owner:" + v + ",pos_1:" + i + ",pos_2:" + v + ",status:" + v + ")",
                "orders_items(orders_region*:" + v + ",orders_shop*:" + i + ",orders_day*:" + i + ",orders_seq*:" + i
                        + ",items*:" + i + ",current_list_index*:" + i + ")",
                "orders_props(orders_region*:" + v + ",orders_shop*:" + i + ",orders_day*:" + i + ",orders_seq*:" + i
                        + ",keycol*:" + v + ",valuecol:" + i + ")",
                "orders_tags(orders_region*:" + v + ",orders_shop*:" + i + ",orders_day*:" + i + ",orders_seq*:" + i
                        + ",tags*:" + v + ")",
                "shops(id*:" + i + ",name:" + v + ")"), describe(catalog));
        // Opening persists the schema: a .config named after the database and a .native named
        // after database and keyspace.
        assertTrue(Files.exists(dir.resolve("adapterdb.config")));
        assertTrue(Files.exists(dir.resolve("adapterdb.adapter_it.native")));
        // Child tables are found by name like any other table.
        assertNotNull(context.findByName("orders_props"));

        // A second database object reads the .config and .native files instead of the server.
        String nativeFile = Files.readString(dir.resolve("adapterdb.adapter_it.native"));
        AdapterContext again = open();
        assertEquals(describe(catalog), describe(database.getSchema()));
        // The second open leaves the .native file's text exactly as it was.
        assertEquals(nativeFile, Files.readString(dir.resolve("adapterdb.adapter_it.native")));

        // A native file edited by hand reads back and writes out again: a row id keeps its key
        // ordinal, and a key part naming no field of its object is written without the name.
        CassandraAdapter adapter = new CassandraAdapter("Cassandra");
        // A new schema object, filled from the live session, then read from the edited text under
        // the database name adapterdb.
        NativeMetadata edited = adapter.createSchema(database, adapter.createOptions(""));
        edited.updateSchema(session);
        assertTrue(edited.read("edited.native", new ByteArrayInputStream(nativeFile
                .replace("<Field name=\"day\" nativeType=\"int\"", "<Field name=\"day\" nativeType=\"int\" rowid=\"true\"")
                .replace("<KeyPart name=\"region\"", "<KeyPart name=\"nosuch\"").getBytes(StandardCharsets.UTF_8)), "adapterdb"));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        edited.write(written);
        String text = written.toString(StandardCharsets.UTF_8);
        // day keeps rowid beside its key ordinal 2, after region and shop.
        assertTrue(text.contains("<Field name=\"day\" nativeType=\"int\" nullable=\"false\" updateable=\"false\" rowid=\"true\" primaryKeyOrdinal=\"2\""), text);
        assertTrue(text.contains("<KeyPart childKeyPart=\"orders_region\"/>"), text);
    }

    @Test
    void writesRowBatchesAndReportsRejectedRows() {
        AdapterContext context = open();
        Listener listener = context.findByName("shops");
        TableMetadata shops = database.getTable("adapter_it").getObjectByName("shops");
        // Columns id and name, in table order, for each batch on shops.
        FieldMetadata[] columns = {shops.getField(0), shops.getField(1)};

        // The last argument matches the number of rows each batch is given.
        RowBatch insert = new RowBatch(1, shops, columns, null, null, 3);
        insert.addRowValues(new Object[] {1, "first"});
        // A null id, the primary key, cannot be written, so this row ends up rejected.
        insert.addRowValues(new Object[] {null, "rejected"});
        insert.addRowValues(new Object[] {2, "second"});
        // Two rows are written; afterwards the batch holds only the rejected row, whose index 1 is
        // its place among the three given, with a message.
        assertEquals(2, listener.execute(insert));
        assertEquals(1, insert.getRowCount());
        assertEquals(1, insert.getRow(0).getRowIndex());
        assertNotNull(insert.getRow(0).getMessage());

        RowBatch update = new RowBatch(3, shops, columns, null, null, 1);
        // The key array {1} picks the row and the full row carries the new name.
        update.addKeyedRow(new Object[] {1}, new Object[] {1, "it's new"});
        assertEquals(1, listener.execute(update));
        // Updating a static column names the partition key alone, fewer columns than the table's
        // key.
        TableMetadata orders = database.getTable("adapter_it").getObjectByName("orders");
        RowBatch owner = new RowBatch(3, orders, new FieldMetadata[] {orders.getField(0), orders.getField(1),
                orders.getFieldByName("owner")}, null, null, 1);
        // The key array holds all four key values while the batch's columns are only region, shop
        // and owner; the row is full width with owner at position 6.
        owner.addKeyedRow(new Object[] {"south", 3, 0, 0}, new Object[] {"south", 3, 0, 0, null, null, "cy", null, null, null});
        assertEquals(1, context.findByName("orders").execute(owner));
        RowBatch delete = new RowBatch(2, shops, columns, null, null, 1);
        // A raw row of key 2 removes the shop inserted above, leaving only shop 1.
        delete.addRawRow(new Object[] {2, null});
        assertEquals(1, listener.execute(delete));

        // A row of a collection's child table is an element of the collection in its parent row.
        TableMetadata props = database.getTable("adapter_it").getObjectByName("orders_props");
        RowBatch element = new RowBatch(1, props, fields(props), null, null, 1);
        // Parent key north, 7, 1, 1, then the map key k'1 with a quote, and value 5.
        element.addRowValues(new Object[] {"north", 7, 1, 1, "k'1", 5});
        assertEquals(1, context.findByName("orders_props").execute(element));

        // A raw protocol on the session's socket checks the server's state directly.
        CassandraProtocol protocol = CassandraProtocol.create(session.socket, session.getConfig());
        // The quote in k'1 is doubled in this CQL literal; one row back shows the element is in
        // the parent row's map.
        assertEquals(1, protocol.executeQuery("SELECT seq FROM adapter_it.orders WHERE region = 'north' AND shop = 7"
                + " AND props CONTAINS KEY 'k''1' ALLOW FILTERING", false));
        // Each result is finished before the next query on the same protocol.
        protocol.finishResult();

        // Values travel bound to ? markers, each in the wire form of its column's type.
        TableMetadata kinds = database.getTable("adapter_it").getObjectByName("kinds");
        RowBatch typed = new RowBatch(1, kinds, fields(kinds), null, null, 2);
        // Row 1 holds the edge cases: a timestamp of seconds and nanoseconds, bytes including 0
        // and -1, a note containing quotes and CQL, and a tuple of text with a quote and a decimal
        // in exponent form.
        typed.addRowValues(new Object[] {1, new BigDecimal("12.345"), new TimestampValue(1577934245L, 678000000),
                new BytesValue(new byte[] {0, 'x', -1}, false), "it's'); DROP TABLE adapter_it.shops; --", "a'b", new BigDecimal("-1E+3")});
        // Row 2 puts 1.5' into the decimal column, so only row 1 is written.
        typed.addRowValues(new Object[] {2, "1.5'", null, null, null, null, null});
        assertEquals(1, context.findByName("kinds").execute(typed));
        assertEquals(1, typed.getRow(0).getRowIndex()); // a value its column's type cannot hold
        assertEquals(1, protocol.executeQuery("SELECT JSON id, note, data, at, amount, pos FROM adapter_it.kinds", false));
        // The note comes back as plain text and the bytes {0,'x',-1} as 0x0078ff, showing the
        // values were bound rather than spliced into CQL.
        assertEquals("{\"id\": 1, \"note\": \"it's'); DROP TABLE adapter_it.shops; --\", \"data\": \"0x0078ff\","
                + " \"at\": \"2020-01-02 03:04:05.678Z\", \"amount\": 12.345, \"pos\": [\"a'b\", -1E+3]}",
                protocol.getKeyCodec().decode(protocol.channel));
        protocol.consumeRow();
        protocol.finishResult();
        // shops still answers, with one row: shop 1 renamed and shop 2 deleted.
        assertEquals(1, protocol.executeQuery("SELECT id, name FROM adapter_it.shops", false));
        assertEquals(1, protocol.getValueCodec().decode(protocol.channel));
        assertEquals("it's new", protocol.getKeyCodec().decode(protocol.channel));
        protocol.consumeRow();
        protocol.finishResult();
    }

    @Test
    void pushesDownWhatCassandraServes() {
        // Partition east/1 gets days 0 to 3 with day 3 closed and owner set once, partition west/1
        // one row, and the day 2 row gets tags red and blue.
        for (String cql : new String[] {
                "INSERT INTO adapter_it.orders (region,shop,day,seq,status,owner) VALUES ('east',1,1,1,'open','ann')",
                "INSERT INTO adapter_it.orders (region,shop,day,seq,status) VALUES ('east',1,2,1,'open')",
                "INSERT INTO adapter_it.orders (region,shop,day,seq,status) VALUES ('east',1,3,1,'closed')",
                "INSERT INTO adapter_it.orders (region,shop,day,seq,status) VALUES ('east',1,0,1,'open')",
                "INSERT INTO adapter_it.orders (region,shop,day,seq,status) VALUES ('west',1,2,1,'open')",
                "UPDATE adapter_it.orders SET tags = {'red','blue'} WHERE region = 'east' AND shop = 1 AND day = 2 AND seq = 1"}) {
            session.executeUpdate(cql);
        }
        AdapterContext context = open();
        TableMetadata orders = database.getTable("adapter_it").getObjectByName("orders");
        // Six conditions: region and shop equal, day compared to 1, status equal, owner compared
        // to zzz and seq in an array node; the expected CQL below keeps the first four and shows
        // kind 22 as >=.
        AndExpression where = new AndExpression(compare(21, orders, "region", "east"), compare(21, orders, "shop", 1));
        where.addOperand(compare(22, orders, "day", 1));
        where.addOperand(compare(21, orders, "status", "open"));
        where.addOperand(compare(24, orders, "owner", "zzz"));
        where.addOperand(new ArrayEvalNode(new ColumnRefNode(orders.getFieldByName("seq")), new ValueCollector(3, null)));
        CassandraWhereBuilder builder = new CassandraWhereBuilder(session, true);
        String cql = builder.buildExpression(where).toString();
        assertEquals("\"region\" = 'east' AND \"shop\" = 1 AND \"day\" >= 1 AND \"status\" = 'open'", cql);

        // The listener reads the rows CQL selects, each full width in table order.
        RowBuffer rows = context.findByName("orders").query(orders, where, 0);
        List<String> days = new ArrayList<>();
        while (rows.next()) {
            assertEquals(orders.getFieldCount(), rows.getColumnCount());
            // Positions 0, 2 and 6 are region, day and owner in the catalog order checked above.
            days.add(rows.getValue(0) + "/" + rows.getValue(2) + "/" + rows.getValue(6));
        }
        rows.close();
        // Day 0 and the closed day 3 drop out; owner is a static column, so both remaining rows of
        // the partition read ann.
        assertEquals(Arrays.asList("east/1/ann", "east/2/ann"), days);

        // Without the whole partition key only the indexed column is served; the builder starts
        // over for each expression.
        assertEquals("\"status\" = 'open'", builder.buildExpression(new AndExpression(
                compare(21, orders, "region", "east"), compare(21, orders, "status", "open"))).toString());
        // An array condition on region alone yields no CQL.
        assertEquals("", builder.buildExpression(new ArrayEvalNode(
                new ColumnRefNode(orders.getFieldByName("region")), new ValueCollector(0, null))).toString());

        // An indexed element of a collection is matched with CONTAINS, alone or beside the key.
        TableMetadata tags = database.getTable("adapter_it").getObjectByName("orders_tags");
        // A condition on the child table's element column is written against the parent column
        // tags.
        assertEquals("\"tags\" contains 'red'", builder.buildExpression(compare(21, tags, "tags", "red")).toString());
        AndExpression element = new AndExpression(compare(21, tags, "orders_region", "east"), compare(21, tags, "orders_shop", 1));
        element.addOperand(compare(21, tags, "tags", "red"));
        // Parent key fields orders_region and orders_shop turn back into the parent's region and
        // shop.
        assertEquals("\"region\" = 'east' AND \"shop\" = 1 AND \"tags\" contains 'red'", builder.buildExpression(element).toString());
        rows = context.findByName("orders_tags").query(tags, element, 0);
        days.clear();
        while (rows.next()) {
            days.add(rows.getValue(2) + "/" + rows.getValue(4));
        }
        rows.close();
        // Only the day 2 row has tags, giving one child row per element; Cassandra keeps a set's
        // elements sorted, so blue comes before red.
        assertEquals(Arrays.asList("2/blue", "2/red"), days);
    }
}
