/*
 * Exercises XATransactionBase through CassandraBranch, a subclass bound to one JDBC connection of
 * this driver. Setup recreates two keyspaces so each run starts from empty ones. The test drives
 * one branch through start, a statement, end and prepare, counting the reset calls made along the
 * way. It then compares branches by resource id before closing all three connections.
 */
package com.ellefen.jdbcx.cassandrabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.cassandracloud.adapter.cassandra.Cql;
import com.ellefen.jdbc.cassandrabase.BaseConnection;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XATransactionBaseIT {
    @TempDir
    static Path dir;

    /**
     * The README example: one branch over one connection of this driver. The driver commits each
     * statement as it runs, so a branch has nothing to prepare and cannot be rolled back.
     */
    static class CassandraBranch extends XATransactionBase {
        private final String url;
        private Xid xid;

        /**
         * The driver's connection must be a BaseConnection, or the cast fails with
         * ClassCastException.
         */
        CassandraBranch(String url, String user, String password) throws SQLException {
            this.url = url;
            this.connection = (BaseConnection) DriverManager.getConnection(url, user, password);
        }

        /**
         * Lets the base act on the transition first and records the new state only if that
         * succeeded, so a failed change leaves state as it was; the SQLException is carried as
         * cause of an XAER_RMERR XAException.
         */
        private void change(int newState) throws XAException {
            try {
                handleStateChange(newState);
            } catch (SQLException e) {
                throw (XAException) new XAException(XAException.XAER_RMERR).initCause(e);
            }
            state = newState;
        }

        protected void start(Xid id, int flags) throws XAException {
            // A second start without end is a protocol error and is rejected before any state
            // change.
            if (state == STATE_STARTED)
                throw new XAException(XAException.XAER_PROTO);
            change(STATE_STARTED);
            xid = id;
        }

        protected void end(Xid id, int flags) throws XAException {
            // Compares by reference, so an equal but distinct Xid object is rejected as unknown.
            if (id != xid)
                throw new XAException(XAException.XAER_NOTA);
            change(STATE_ENDED);
        }

        protected int prepare(Xid id) {
            return XAResource.XA_RDONLY;
        }

        protected void commit(Xid id, boolean onePhase) {
            xid = null;
        }

        protected void rollback(Xid id) throws XAException {
            // Statements were already committed as they ran, so a rollback can only report the
            // work as heuristically committed.
            throw new XAException(XAException.XA_HEURCOM);
        }

        protected Xid[] recover(int flag) {
            return new Xid[0];
        }

        protected void forget(Xid id) {
        }

        protected int getTransactionTimeout() {
            return 0;
        }

        protected boolean setTransactionTimeout(int seconds) {
            return false;
        }

        /**
         * The test expects two branches on the same URL to be one resource manager and a branch on
         * another keyspace not to be.
         */
        protected String getResourceId() {
            return url;
        }

        protected void close() throws SQLException {
            connection.close();
        }
    }

    @BeforeAll
    static void data() {
        Cql.run("DROP KEYSPACE IF EXISTS xa_it", "DROP KEYSPACE IF EXISTS xa_it2",
                "CREATE KEYSPACE xa_it WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
                "CREATE KEYSPACE xa_it2 WITH replication = {'class':'SimpleStrategy','replication_factor':1}",
                "CREATE TABLE xa_it.t (id int PRIMARY KEY)");
    }

    static String url(String keyspace) {
        return Cql.url(keyspace, dir);
    }

    @Test
    void branchChangesStateThroughTheBaseAndComparesResourceIds() throws Exception {
        // A one-element array gives the anonymous subclass a counter it can change, since captured
        // locals must be effectively final.
        int resets[] = {0};
        CassandraBranch branch = new CassandraBranch(url("xa_it"), "cassandra", "cassandra") {
            protected void reset() {
                resets[0]++;
            }
        };
        CassandraBranch same = new CassandraBranch(url("xa_it"), "cassandra", "cassandra");
        CassandraBranch other = new CassandraBranch(url("xa_it2"), "cassandra", "cassandra");
        Xid xid = new Xid() {
            public int getFormatId() {
                return 1;
            }

            public byte[] getGlobalTransactionId() {
                return new byte[] {1};
            }

            public byte[] getBranchQualifier() {
                return new byte[] {2};
            }
        };
        // A new branch begins in STATE_ENDED, which lets the first start through.
        assertEquals(XATransactionBase.STATE_ENDED, branch.state);
        branch.start(xid, XAResource.TMNOFLAGS);
        assertEquals(XAException.XAER_PROTO,
                assertThrows(XAException.class, () -> branch.start(xid, XAResource.TMNOFLAGS)).errorCode);
        try (Statement st = branch.connection.createStatement()) {
            assertEquals(1, st.executeUpdate("INSERT INTO t (id) VALUES (1)"));
        }
        branch.end(xid, XAResource.TMSUCCESS);
        // The test expects one reset for each of the two successful state changes, start and end;
        // the rejected second start made none.
        assertEquals(2, resets[0]);
        assertEquals(XAResource.XA_RDONLY, branch.prepare(xid));
        assertTrue(branch.isValid());

        assertTrue(branch.isSameResourceManager(same));
        assertFalse(branch.isSameResourceManager(other));
        // Each branch opened its own connection in the constructor, so each must be closed on its
        // own.
        for (CassandraBranch b : new CassandraBranch[] {branch, same, other}) {
            b.close();
            assertTrue(b.connection.isClosed());
        }
    }
}
