/*
 * Builds connection pools over a Cassandra keyspace of two rows and checks how handles are lent,
 * returned, waited for and recreated. Each pool prepares the one statement SELECT name FROM t
 * WHERE id = ?, which every handle holds at index 0 and which name runs. Handles come from get and
 * go back through put. closeAll closes them, and the pool can still make new ones afterwards.
 */
package com.ellefen.cassandracloud.sql.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.Cql;
import com.ellefen.cassandracloud.sql.DriverException;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pool over this driver's URL and the test Cassandra.
 */
class ConnectionPoolIT {
    static final Logger LOG = Logger.getLogger("pool");

    @TempDir
    static Path dir;

    @BeforeAll
    static void data() {
        Cql.run("DROP KEYSPACE IF EXISTS pool_it",
                "CREATE KEYSPACE pool_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
                "CREATE TABLE pool_it.t (id int PRIMARY KEY, name text)",
                "INSERT INTO pool_it.t (id, name) VALUES (1, 'one')",
                "INSERT INTO pool_it.t (id, name) VALUES (2, 'two')");
    }

    static ConnectionPool pool(String sizes) {
        // The URL sits in braces because it carries its own semicolons, such as
        // ;user=cassandra;password=cassandra, inside the semicolon-separated pool settings.
        String url = Cql.url("pool_it", dir) + ";user=cassandra;password=cassandra";
        return new ConnectionPool(new ConnectionPoolConfig("url={" + url + "};driverclass="
                + "com.ellefen.jdbc.cassandra.CassandraDriver;" + sizes, new ErrorFactory(LOG)),
                new String[] {"SELECT name FROM t WHERE id = ?"}, LOG);
    }

    /**
     * Binds id into the handle's cached statement and returns the first column of the first row,
     * failing the test if there is no row.
     */
    static String name(ConnectionHandle h, int id) throws Exception {
        PreparedStatement ps = h.getStatement(0);
        ps.setInt(1, id);
        try (ResultSet rs = ps.executeQuery()) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    void getsAndReturnsConnectionsWithTheirCachedStatements() throws Exception {
        // With minsize 1 and maxsize 2, a returned handle is lent again with its prepared
        // statement, while a second get made while the first is held opens a new connection.
        ConnectionPool pool = pool("minsize=1;maxsize=2");
        ConnectionHandle h = pool.get();
        assertEquals("one", name(h, 1));
        PreparedStatement ps = h.getStatement(0);
        pool.put(h);
        // the idle connection comes back with the statement it prepared
        ConnectionHandle again = pool.get(1000);
        // The same handle and the same PreparedStatement object come back, so prepared statements
        // survive a put.
        assertSame(h, again);
        assertSame(ps, again.getStatement(0));
        assertEquals("two", name(again, 2));
        // a second connection is made while below maxsize, with its own statement
        ConnectionHandle other = pool.get(1000);
        assertNotSame(h, other);
        assertNotSame(ps, other.getStatement(0));
        pool.put(again);
        pool.put(other);
        pool.closeAll(LOG);
        // closeAll closes the cached statements of the idle connections.
        assertTrue(ps.isClosed());
    }

    @Test
    void waitsUntilTimeoutWhenExhaustedAndKeepsCapacityAfterCloseAll() throws Exception {
        // With minsize 0 and maxsize 2, two gets use up the pool.
        ConnectionPool pool = pool("minsize=0;maxsize=2");
        ConnectionHandle a = pool.get(1000), b = pool.get(1000);
        long start = System.nanoTime();
        // The third get waits out its 300 ms and returns null rather than throwing.
        assertNull(pool.get(300));
        assertTrue(System.nanoTime() - start >= 300_000_000L);
        pool.put(a);
        // A put frees a slot, so the next get receives a at once.
        assertSame(a, pool.get(300));
        pool.put(a);
        pool.put(b);
        // a handle returned once too often overflows the idle queue
        assertEquals(9277, assertThrows(DriverException.class, () -> pool.put(a)).getErrorCode());

        pool.closeAll(LOG);
        // After closeAll the pool still opens two working connections, and a third get again times
        // out with null.
        ConnectionHandle c = pool.get(1000), d = pool.get(1000);
        assertNotNull(c);
        assertNotNull(d);
        assertEquals("one", name(d, 1));
        assertNull(pool.get(100));
        pool.put(c);
        pool.put(d);
        pool.closeAll(LOG);

        // Settings without a url fail with 9515, and a minsize of 3 above a maxsize of 2 fails
        // with 9503.
        assertEquals(9515, assertThrows(DriverException.class,
                () -> new ConnectionPoolConfig("maxsize=2", new ErrorFactory(LOG))).getErrorCode());
        assertEquals(9503, assertThrows(DriverException.class,
                () -> new ConnectionPoolConfig("url=x;minsize=3;maxsize=2", new ErrorFactory(LOG))).getErrorCode());
    }
}
