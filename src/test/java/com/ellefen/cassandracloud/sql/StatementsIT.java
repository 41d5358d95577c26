/*
 * Runs SQL through an engine session over a Cassandra keyspace that open() rebuilds before any
 * test, and checks table caching, views, handler blocks and CALL by the rows and codes that come
 * back. Every test shares the one static session and keyspace, so the handler cases each write to
 * their own partition key of log. Statements go through direct, which wraps the SQL in an
 * execute-direct request. query and count then demand a given reply type before reading rows or an
 * update count. Rows come back as one string, with rows joined by ';' and columns by ','.
 */
package com.ellefen.cassandracloud.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cassandracloud.adapter.cassandra.Cql;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.result.Result;

/**
 * The statements of the engine's secondary paths over Cassandra tables: SET TABLE ... CACHE and
 * the database's script, CREATE VIEW, BEGIN ... END with handlers, and CALL.
 */
class StatementsIT
{
    /**
     * Persistence directory for the database's script; the same path is set in bag, so the
     * database the cache test reopens finds the script there.
     */
    @TempDir
    static Path dir;

    /**
     * Settings shared by the first session and the session the cache test reopens.
     */
    static DatabaseProperties bag = new DatabaseProperties();

    static EngineSession session;

    @BeforeAll
    static void open()
    {
        // Drops and recreates the keyspace so every run starts from the same rows; t holds
        // partition 1 with c = 1 and 2, and partition 2 with c = 1, which the view and CALL tests
        // rely on.
        Cql.run("DROP KEYSPACE IF EXISTS stmts_it",
            "CREATE KEYSPACE stmts_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
            "CREATE TABLE stmts_it.t (k int, c int, v text, PRIMARY KEY (k, c))",
            "CREATE TABLE stmts_it.cached (k int PRIMARY KEY, v text)",
            "CREATE TABLE stmts_it.log (k int, c int, v text, PRIMARY KEY (k, c))",
            "INSERT INTO stmts_it.t (k, c, v) VALUES (1, 1, 'a')",
            "INSERT INTO stmts_it.t (k, c, v) VALUES (1, 2, 'b')",
            "INSERT INTO stmts_it.t (k, c, v) VALUES (2, 1, 'c')",
            "INSERT INTO stmts_it.cached (k, v) VALUES (1, 'a')");

        bag.setProperty("database", "stmts_it");
        bag.setProperty("cloudadapter", "Cassandra");
        // Host and port come from the cassandra.host and cassandra.port system properties, so the
        // run must set both.
        bag.setProperty("cloudconnectionstring", "servername=" + System.getProperty("cassandra.host")
            + ";portnumber=" + System.getProperty("cassandra.port")
            + ";userid=cassandra;keyspacename=stmts_it;password=cassandra;");
        bag.setProperty("cloudschema", "cassandra");
        bag.setProperty("clouduser", "cassandra");
        bag.setProperty("clouddefaultschema", "stmts_it");
        // Where the engine writes stmts_it.script, which the cache test reads back.
        bag.setProperty("cloudpersistenceinfo", dir.toString());
        session = SessionFactory.create(bag, null);
    }

    static Result direct(EngineSession session, String sql)
    {
        Result request = Result.newExecuteDirectRequest();

        request.setStatement(sql, 0, 0, 0, 0, 0, 2, null, null);

        return session.execute(request);
    }

    static String query(EngineSession session, String sql)
    {
        Result reply = direct(session, sql);

        // Reply type 3 is required before rows are read; on any other type the reply's message
        // becomes the failure text, which shows the engine's error.
        assertEquals(3, reply.getType(), reply.getMessage());

        return EngineIT.rows(reply.getNavigator());
    }

    static String query(String sql)
    {
        return query(session, sql);
    }

    static int count(String sql)
    {
        Result reply = direct(session, sql);

        // Updating statements must reply with type 1; the reply's message again explains a
        // failure.
        assertEquals(1, reply.getType(), reply.getMessage());

        return reply.getUpdateCount();
    }

    /**
     * Rows written straight to Cassandra with Cql bypass the engine, so they stay hidden while the
     * cache holds, and only an engine write or the end of the interval lets them show.
     */
    @Test
    void cachedTableRefreshesOnItsIntervalAndAfterChanges() throws Exception
    {
        String all = "SELECT v FROM cached ORDER BY v";

        count("SET TABLE cached CACHE NULL NULL 1 INTERVAL 4000");
        assertEquals("a", query(all));
        // Row b is written past the engine, so the cached 'a' alone still answers.
        Cql.run("INSERT INTO stmts_it.cached (k, v) VALUES (2, 'b')");
        assertEquals("a", query(all));

        // an INSERT through the engine makes the cache stale
        count("INSERT INTO cached VALUES (3, 'c')");
        // After the engine's own INSERT the next query sees both c and b, although b was written
        // earlier outside the engine.
        assertEquals("a;b;c", query(all));
        Cql.run("INSERT INTO stmts_it.cached (k, v) VALUES (4, 'd')");
        assertEquals("a;b;c", query(all));
        // Sleeping as long as the INTERVAL value lets the refresh come due, so d, written outside
        // the engine, appears.
        Thread.sleep(4000);
        assertEquals("a;b;c;d", query(all));

        // the setting is in the script, and a database opened anew replays it
        assertEquals("SET TABLE cached CACHE NULL NULL 2 INTERVAL 4000",
            Files.readString(dir.resolve("stmts_it.script")).trim());

        // A second Database over the same name and bag replays the script on open, so its first
        // query sees four rows while e, written after, stays hidden.
        Database database = new Database("stmts_it");
        EngineSession reopened = new EngineSession(database, bag);

        reopened.adapterContext = database.open(bag, reopened);
        assertEquals("a;b;c;d", query(reopened, all));
        Cql.run("INSERT INTO stmts_it.cached (k, v) VALUES (5, 'e')");
        assertEquals("a;b;c;d", query(reopened, all));

        // state 0: no cache
        assertEquals(0, direct(reopened, "SET TABLE cached CACHE NULL NULL 0").getUpdateCount());
        assertEquals("a;b;c;d;e", query(reopened, all));
        assertEquals("", Files.readString(dir.resolve("stmts_it.script")));
    }

    /**
     * Views are checked through renamed columns, a table alias, a self join and one compiled
     * statement run with two parameter values.
     */
    @Test
    void viewsAreCompiledForEachUse()
    {
        count("CREATE VIEW firsts (key, val) AS SELECT k, v FROM t WHERE c = 1");
        assertEquals("a", query("SELECT val FROM firsts WHERE key = 1"));
        assertEquals("c", query("SELECT val FROM firsts f WHERE f.key = 2"));
        // Joining the view to itself on x.key < y.key leaves only the pair with keys 1 and 2,
        // giving 'a' from x and 'c' from y.
        assertEquals("a,c", query("SELECT x.val, y.val FROM firsts x JOIN firsts y ON x.key < y.key"));

        // One compiled statement run with 1 and then 2 must give each key's own row, so the first
        // run's value does not stay in the view's query.
        CompiledStatement statement = session.compile("SELECT val FROM firsts WHERE key = ?");

        assertEquals("a", EngineIT.rows(session.executeStatement(statement, new Object[] { 1 }, 0).getNavigator()));
        assertEquals("c", EngineIT.rows(session.executeStatement(statement, new Object[] { 2 }, 0).getNavigator()));

        // a DISTINCT view runs the query compiled with it, which has more ranges than its use
        count("CREATE VIEW keys AS SELECT DISTINCT a.k FROM t a JOIN t b ON a.c = b.c");
        // The self join on c gives five pairs with a.k values 1, 1, 1, 2 and 2; DISTINCT leaves
        // 1;2.
        assertEquals("1;2", query("SELECT k FROM keys ORDER BY k"));
        // A view named after the existing table t is refused with error 9504.
        assertEquals(9504, direct(session, "CREATE VIEW t AS SELECT 1").getErrorCode());
    }

    /**
     * v comes back in c order, the table's clustering order, so the order of the rows shows which
     * statements ran.
     */
    @Test
    void blocksRunTheirHandlers()
    {
        // CONTINUE for the SQLSTATE of a division by zero: the block goes on
        assertEquals(1, count("BEGIN DECLARE CONTINUE HANDLER FOR SQLSTATE '22012' INSERT INTO log VALUES (1, 2, 'handled');"
            + " INSERT INTO log VALUES (1, 1, 'before'); INSERT INTO log VALUES (1, 1 / 0, 'x');"
            + " INSERT INTO log VALUES (1, 3, 'after'); END"));
        // The handler's row at c = 2 sits between 'before' at c = 1 and 'after' at c = 3, which
        // shows the handler ran and the block went on.
        assertEquals("before;handled;after", query("SELECT v FROM log WHERE k = 1"));

        // the first matching handler is an EXIT one: the block ends
        count("BEGIN DECLARE CONTINUE HANDLER FOR SQLSTATE '23000', SQLSTATE '01000' CALL 0;"
            + " DECLARE EXIT HANDLER FOR SQLEXCEPTION INSERT INTO log VALUES (2, 2, 'exit');"
            + " INSERT INTO log VALUES (2, 1, 'before'); CALL 1 / 0; INSERT INTO log VALUES (2, 3, 'after'); END");
        // The 23000/01000 handler does not match a division error, so the EXIT handler for
        // SQLEXCEPTION runs and the row at c = 3 is never written.
        assertEquals("before;exit", query("SELECT v FROM log WHERE k = 2"));

        // no handler matches: the error is the block's
        Result failed = direct(session, "BEGIN DECLARE CONTINUE HANDLER FOR NOT FOUND CALL 0; CALL 1 / 0;"
            + " INSERT INTO log VALUES (3, 1, 'after'); END");

        // A NOT FOUND handler does not catch the division error, so the block fails with 5508 and
        // stops before its INSERT.
        assertEquals(5508, failed.getErrorCode(), failed.getMessage());
        assertEquals("", query("SELECT v FROM log WHERE k = 3"));
        // One handler declared for both SQLSTATE '22012' and SQLEXCEPTION is refused with 5604.
        assertEquals(5604, direct(session, "BEGIN DECLARE EXIT HANDLER FOR SQLSTATE '22012', SQLEXCEPTION CALL 0; END").getErrorCode());

        // CALL of an expression replies with rows: one row for 1 + 2, and one row per value of the
        // subquery over partition 1.
        assertEquals("3", query("CALL 1 + 2"));
        assertEquals("a;b", query("CALL (SELECT v FROM t WHERE k = 1)"));
    }
}
