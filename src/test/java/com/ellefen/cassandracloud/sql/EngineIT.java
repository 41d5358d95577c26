/*
 * Integration tests run the SQL engine against a live Cassandra keyspace, engine_it, which open()
 * drops, recreates and fills once before any test. open() also opens the shared session through
 * EngineSession.connect and SessionFactory.create, and the helpers below run SQL through that
 * session. Changes made through SQL are then read back with plain CQL to check what reached the
 * tables. The tests share the keyspace, so items rows written by one test stay for the others;
 * each test checks only item partitions it writes itself.
 */
package com.ellefen.cassandracloud.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.Cql;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.result.Result;

/**
 * The engine over Cassandra tables, through the requests of a session opened as the JDBC layer
 * opens it; changes are checked with CQL (rows joined by ';', values by ',').
 */
class EngineIT
{
    /**
     * JUnit fills this before open(). It is handed to bag() as the persistence directory, where
     * catalogViewsDescribeTheKeyspace later expects engine_it.config.
     */
    @TempDir
    static Path dir;

    /**
     * Shared by all tests through direct, query and count; the bulk load test opens a second
     * session of its own instead.
     */
    static EngineSession session;

    /** The connect reply, with the property bag and the password option. */
    static Result reply;

    /**
     * The server release read from system.local in open(), which catalogViewsDescribeTheKeyspace
     * compares with the jdbc_server view.
     */
    static String version;

    @BeforeAll
    static void open()
    {
        // SELECT JSON returns one text line such as {"release_version": "..."}; the regex removes
        // everything up to the value's opening quote and everything from its closing quote,
        // leaving the bare release.
        version = Cql.run("SELECT JSON release_version FROM system.local").get(0).replaceAll(".*: \"|\".*", "");
        // The keyspace is dropped first so that rows left by an earlier run, such as the items
        // rows the tests add, do not change the expected results.
        Cql.run("DROP KEYSPACE IF EXISTS engine_it",
            "CREATE KEYSPACE engine_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
            "CREATE TABLE engine_it.orders (region text, shop int, day int, note text, tags set<text>,"
                + " PRIMARY KEY ((region, shop), day))",
            "CREATE TABLE engine_it.shops (id int PRIMARY KEY, name text)",
            "CREATE TABLE engine_it.items (k int, c int, v text, PRIMARY KEY (k, c))",
            "INSERT INTO engine_it.orders (region, shop, day, note, tags) VALUES ('east', 1, 1, 'a', {'x', 'y'})",
            "INSERT INTO engine_it.orders (region, shop, day, note, tags) VALUES ('east', 1, 2, 'b', {'z'})",
            "INSERT INTO engine_it.orders (region, shop, day, note) VALUES ('east', 2, 1, 'c')",
            "INSERT INTO engine_it.orders (region, shop, day, note, tags) VALUES ('west', 1, 3, 'd', {'x'})",
            "INSERT INTO engine_it.shops (id, name) VALUES (1, 'one')",
            "INSERT INTO engine_it.shops (id, name) VALUES (2, 'two')");

        // bag() sets the adapter, connection string, keyspace and persistence directory. The user
        // name is added on the next line, while the password travels separately in the connect
        // options.
        DatabaseProperties bag = JniCommunicatorIT.bag(dir, "engine_it");

        bag.setProperty("clouduser", "cassandra");

        // A connect request with an empty property bag and no options must come back with this
        // error code instead of a session.
        assertEquals(9515, EngineSession.connect(null, null,
            Result.newConnectRequest(new DatabaseProperties(), null)).getErrorCode());

        reply = EngineSession.connect(null, null, Result.newConnectRequest(bag, "password=cassandra;"));
        // The reply's message is shown if the reply is of any other type, such as a failed login.
        assertEquals(6, reply.getType(), reply.getMessage());
        // Later tests build more sessions from the same two reply fields, so reply must stay set
        // for the whole class.
        session = SessionFactory.create(reply.getConnectInfo(), reply.getConnectOptions());
    }

    static Result direct(String sql)
    {
        return StatementsIT.direct(session, sql);
    }

    static String query(String sql)
    {
        return StatementsIT.query(session, sql);
    }

    /**
     * Consumes the navigator, joining values with ',' and rows with ';': rows [1, one] and [2,
     * two] give "1,one;2,two". A null value prints as null, and no rows give "".
     */
    static String rows(RowNavigator rows)
    {
        StringBuilder sb = new StringBuilder();

        while (rows.next())
        {
            Object[] row = rows.getCurrent();

            for (int i = 0; i < row.length; i++)
            {
                // The first value of a row gets ';' only when text already exists, so the output
                // never starts with a separator.
                sb.append(i == 0 ? (sb.length() == 0 ? "" : ";") : ",").append(row[i]);
            }
        }

        return sb.toString();
    }

    /**
     * Fails the test unless the reply is of type 1, the type every change here is expected to
     * return, then hands back the reply's update count.
     */
    static int count(String sql)
    {
        Result reply = direct(sql);

        assertEquals(1, reply.getType(), reply.getMessage());

        return reply.getUpdateCount();
    }

    /** The rows of items in the partitions 1 and 2, as CQL reads them. */
    static String cql()
    {
        // Rows from two partitions have no fixed order in CQL, so they are sorted as JSON text
        // before being joined; for the one-digit keys used here, text order follows k and then c.
        List<String> rows = Cql.run("SELECT JSON k, c, v FROM engine_it.items WHERE k IN (1, 2)");

        rows.sort(null);

        return String.join(";", rows);
    }

    @Test
    void selectsJoinsAndSorts()
    {
        // The partition key goes to CQL, so only that partition is read; note <> 'a' is the
        // engine's.
        CompiledStatement statement = session.compile(
            "SELECT day, note FROM orders WHERE region = 'east' AND shop = ? AND note <> 'a'");

        assertEquals("2,b", rows(session.executeStatement(statement, new Object[] { 1 }, 0).getNavigator()));
        // Two rows, not four, were read into the row store: the row with note 'a' was fetched and
        // then dropped, and no row of another partition was fetched.
        assertEquals(2, ((QuerySpec) statement.rootNode).ranges[0].rangeTable.getRowStore(session).rows.size());

        // The east rows are day 1 and day 2 at shop 1 and day 1 at shop 2; joined on shop = id
        // they give (1, one), (2, one) and (1, two), which the ORDER BY arranges as shown.
        assertEquals("1,one;1,two;2,one", query("SELECT o.day, s.name FROM orders o JOIN shops s ON o.shop = s.id"
            + " WHERE o.region IN ('east') ORDER BY o.day, s.name"));
        // The set column tags is read as a separate table, orders_tags, with one row per element
        // and the parent's key columns prefixed by orders_. Partition east/1 holds day 1 with x
        // and y and day 2 with z.
        assertEquals("a,x;a,y;b,z", query("SELECT o.note, t.tags FROM orders o, orders_tags t"
            + " WHERE t.orders_region = o.region AND t.orders_shop = o.shop AND t.orders_day = o.day"
            + " AND o.region = 'east' AND o.shop = 1 ORDER BY 2"));
        // The four notes a to d in descending order, cut to two, give d and then c.
        assertEquals("d;c", query("SELECT note FROM engine_it.orders ORDER BY note DESC LIMIT 2"));
    }

    @Test
    void changesRowsThroughTheAdapter()
    {
        assertEquals(1, count("INSERT INTO items (k, c, v) VALUES (1, 1, 'one')"));
        assertEquals(2, count("INSERT INTO items VALUES (1, 2, 'two'), (2, 1, 'three')"));
        assertEquals("{\"k\": 1, \"c\": 1, \"v\": \"one\"};{\"k\": 1, \"c\": 2, \"v\": \"two\"};{\"k\": 2, \"c\": 1, \"v\": \"three\"}",
            cql());

        // Both rows of partition 1 match, and each v gets '!' appended.
        assertEquals(2, count("UPDATE items SET v = v || '!' WHERE k = 1"));
        // The condition is on a non-key column, yet it still removes the one row (2, 1, three).
        assertEquals(1, count("DELETE FROM items WHERE v = 'three'"));
        assertEquals("{\"k\": 1, \"c\": 1, \"v\": \"one!\"};{\"k\": 1, \"c\": 2, \"v\": \"two!\"}", cql());

        // c is a clustering column of items, and this update is expected to fail with an error
        // naming that column.
        Result failed = direct("UPDATE items SET c = 5 WHERE k = 1");

        assertEquals(5558, failed.getErrorCode(), failed.getMessage());
        assertTrue(failed.getMessage().endsWith("engine_it.items.c"), failed.getMessage());
        // The failed update must leave both rows unchanged.
        assertEquals("{\"k\": 1, \"c\": 1, \"v\": \"one!\"};{\"k\": 1, \"c\": 2, \"v\": \"two!\"}", cql());
        // The columns are listed in a different order from the table's; the single west row
        // becomes k = 1 + 10 = 11, c = 3, v = d.
        assertEquals(1, count("INSERT INTO items (v, c, k) SELECT note, day, shop + 10 FROM orders WHERE region = 'west'"));
        assertEquals("[{\"v\": \"d\"}]", Cql.run("SELECT JSON v FROM engine_it.items WHERE k = 11 AND c = 3").toString());

        Result prepare = Result.newPrepareRequest();

        prepare.setStatement("INSERT INTO items (k, c, v) VALUES (?, ?, ?)", 0, 0, 0, 0, 0, 1, null, null);

        // The statement is prepared first, and the batch runs it through the returned statement
        // id.
        Result batch = Result.newExecuteRequest(null, session.execute(prepare).getStatementId());

        batch.initBatch();
        batch.addBatch(new Object[] { 3, 1, "a" });
        batch.addBatch(new Object[] { 3, 2, "b" });
        // The strings "3" and "3" are given for integer columns and v is null; the row is still
        // inserted, so all three counts are 1 and partition 3 holds three rows.
        batch.addBatch(new Object[] { "3", "3", null });
        assertEquals("1;1;1", rows(session.execute(batch).getNavigator()));
        assertEquals(3, Cql.run("SELECT JSON k FROM engine_it.items WHERE k = 3").size());
    }

    @Test
    void bulkLoadsRowsAndReportsTheRejectedOne()
    {
        // A request of type 22 with the text "BULK INSERT <job> <keyspace.table>" opens a bulk
        // load. Its reply carries the statement id used by the batch, finish and close requests
        // below.
        Result start = new Result(22);

        start.setText("BULK INSERT job7 engine_it.items ");

        // a second session of the same database
        EngineSession session = SessionFactory.create(reply.getConnectInfo(), reply.getConnectOptions());
        Result ack = session.execute(start);

        assertEquals(7, ack.getType(), ack.getMessage());
        assertEquals(3, ack.metaData.getColumnCount());
        assertEquals(Types.VARCHAR, ack.metaData.columns[2].sqlType);
        // The single acknowledgement row starts with the job name given in the request.
        assertEquals("job7,1000", rows(ack.getNavigator()));

        Result batch = Result.createBatch(null, ack.getStatementId());

        batch.addBatch(new Object[] { 9, 1, "x" });
        // A null partition key cannot be written; this is the second row, index 1 counting from
        // zero.
        batch.addBatch(new Object[] { null, 2, "y" });
        batch.addBatch(new Object[] { 9, 3, "z" });

        String errors = rows(session.execute(batch).getNavigator());

        // The returned error rows begin with that row's index, 1, while the other two rows are
        // still loaded.
        assertTrue(errors.startsWith("1,"), errors);
        // Finishing the load returns no further error rows, and closing then releases the
        // statement id.
        assertEquals("", rows(session.execute(Result.createFinish(ack.getStatementId(), 1)).getNavigator()));
        session.execute(Result.createClose(ack.getStatementId()));
        // Only clustering values 1 and 3 reached partition 9, confirming that the rejected row was
        // skipped.
        assertEquals(Arrays.asList("{\"c\": 1, \"v\": \"x\"}", "{\"c\": 3, \"v\": \"z\"}"),
            Cql.run("SELECT JSON c, v FROM engine_it.items WHERE k = 9"));
    }

    @Test
    void laterSessionsSeeNewTablesAndNamesResolveInTheirKeyspace()
    {
        Cql.run("DROP KEYSPACE IF EXISTS engine2_a", "DROP KEYSPACE IF EXISTS engine2_b",
            "CREATE KEYSPACE engine2_a WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
            "CREATE KEYSPACE engine2_b WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
            "CREATE TABLE engine2_a.t (k int PRIMARY KEY)", "CREATE TABLE engine2_b.t (k int PRIMARY KEY, v text)",
            "INSERT INTO engine2_a.t (k) VALUES (1)", "INSERT INTO engine2_b.t (k, v) VALUES (2, 'b')");

        // Cloning the connect info lets each loop pass change the default keyspace without
        // altering reply, which other tests use.
        DatabaseProperties bag = (DatabaseProperties) reply.getConnectInfo().clone();

        // sessions opened after the tables were made, each with its own default keyspace
        for (String keyspace : new String[] { "engine2_a", "engine2_b" })
        {
            bag.setProperty("clouddefaultschema", keyspace);
            EngineSession later = SessionFactory.create(bag, reply.getConnectOptions());

            // The unqualified name t resolves in the session's default keyspace, so engine2_a
            // yields k 1 and engine2_b yields k 2 with v b.
            assertEquals(keyspace.endsWith("a") ? "1" : "2,b",
                rows(later.executeStatement(later.compile("SELECT * FROM t"), null, 0).getNavigator()));
            // a table only another keyspace holds is not found
            assertEquals(5503, assertThrows(DriverException.class, () -> later.compile("SELECT * FROM shops")).getErrorCode());
        }
    }

    @Test
    void catalogViewsDescribeTheKeyspace()
    {
        // The persistence directory given in bag() receives a file named after the keyspace.
        assertTrue(Files.exists(dir.resolve("engine_it.config")));
        // The escaped underscore matches only a literal '_', so keyspaces such as engine2_a made
        // by another test do not match, and only engine_it is returned.
        assertEquals("engine_it", query("SELECT table_schem FROM information_schema.jdbc_schemas"
            + " WHERE table_schem LIKE 'engine\\_%' ESCAPE '\\'"));
        // orders_tags is listed as a table next to the three created ones.
        assertEquals("items;orders;orders_tags;shops", query("SELECT table_name FROM information_schema.jdbc_tables"
            + " WHERE table_schem = 'engine_it' AND table_type IN ('TABLE') ORDER BY table_name"));
        // The data types are java.sql.Types codes, 4 for INTEGER and 12 for VARCHAR; the primary
        // key column id is reported as not nullable.
        assertEquals("id,4,1,NO;name,12,2,YES", query("SELECT column_name, data_type, ordinal_position, is_nullable"
            + " FROM information_schema.jdbc_columns WHERE table_schem = 'engine_it' AND table_name = 'shops' ORDER BY 3"));
        // The partition key columns come first in declaration order, followed by the clustering
        // column day.
        assertEquals("region,1;shop,2;day,3", query("SELECT column_name, key_seq FROM information_schema.jdbc_primary_keys"
            + " WHERE table_schem = 'engine_it' AND table_name = 'orders' ORDER BY key_seq"));
        assertTrue(version.startsWith("5."), version);
        assertEquals(version, query("SELECT product_version FROM information_schema.jdbc_server"));
    }
}
