/*
 * Keeps a bounded set of JDBC connections, each paired with its own cache of prepared statements
 * for a fixed array of SQL strings given at construction. The constructor loads the driver class
 * and opens minSize connections into an idle queue. get hands out an idle handle first, else
 * creates a new one while fewer than maxSize exist, else waits on the queue; callers give handles
 * back with put. The counters and size are reported through PoolLog when tracing is enabled, and
 * closeAll disconnects only the handles sitting idle.
 */
package com.ellefen.cassandracloud.sql.lib;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandrautil.LogUtil;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionPool {

    static String revision = "$Revision$"; //$NON-NLS-1$
    
    /**
     * Holds only handles not checked out, with capacity maxSize, so the queue can never hold more
     * handles than the pool may create.
     */
    final ArrayBlockingQueue<PooledConnection> idleConnections;
    final int minSize;
    final int maxSize;
    final int retryCount;
    private final String url;
    final PoolLog poolLog;
    final String[] statements;

    /**
     * Counts every PooledConnection created and not yet closed by closeAll, idle or checked out;
     * it is changed only under the pool's lock.
     */
    int size;
    long getCalls;
    long putCalls;
    long waitGetCalls;
    long timeoutGetCalls;
    long failedPutCalls;

    /**
     * Slot i of the statement array caches the prepared form of the pool's statements[i] for this
     * handle's current connection.
     */
    class PooledConnection implements ConnectionHandle {
        private Connection connection;
        private final PreparedStatement[] statements;

        public PooledConnection() {
            this.statements = new PreparedStatement[ConnectionPool.this.statements.length];
        }

        /**
         * Any existing connection is disconnected first, so statements prepared on the old
         * connection are closed rather than left cached against a dead one.
         */
        private final void connect() throws DriverException {
            try {
                if (this.connection != null)
                    disconnect();
                this.connection = DriverManager.getConnection(url);
            } catch (SQLException e) {
                throw ErrorCheck.wrap(e);
            }
        }

        private final void disconnect() {
            // disconnect the connection and clear the prepared statements
            if (this.connection != null) {
                // close all statements
                for (int i = 0; i < this.statements.length; i++) {
                    closeStatement(this.statements[i]);
                    // Clearing the slot makes getStatement prepare the statement again on the next
                    // connection instead of returning a closed one.
                    this.statements[i] = null;
                }
                // close the connection
                closeConnection(this.connection);
                this.connection = null;
            }
        }

        @Override
        public void open() throws DriverException {
            connect();
        }

        @Override
        public PreparedStatement getStatement(int index) throws DriverException {
            // IDs index the pool's SQL array; with three statements, ID 3 fails here with "invalid
            // statement ID".
            ErrorCheck.check(index < statements.length, "invalid statement ID"); //$NON-NLS-1$

            // if statement is already prepared, return it
            PreparedStatement pstmt = this.statements[index];
            if (pstmt != null)
                return pstmt;

            // need to prepare the statement
            pstmt = prepareStatement(index);

            // Cached so later calls on this handle reuse the same PreparedStatement until
            // disconnect clears it.
            this.statements[index] = pstmt;

            return pstmt;
        }

        @Override
        public Connection getConnection() throws DriverException {
            // A handle whose connection was cleared reconnects lazily on first use.
            if (connection == null)
                connect();
            return connection;
        }

        private final PreparedStatement prepareStatement(int id) throws DriverException {
            if (connection == null)
                connect();

            PreparedStatement stmt;

            try {
                stmt = connection.prepareStatement(ConnectionPool.this.statements[id]);
            } catch (SQLException e) {
                throw ErrorCheck.wrap(e);
            }

            return stmt;
        }

        @Override
        public String toString() {
            return Integer.toHexString(hashCode());
        }

    }

    /**
     * The idle queue is sized before initPool fills it, and the driver class is loaded before any
     * connection is opened so DriverManager can find it for the url.
     */
    public ConnectionPool(ConnectionPoolConfig config, String[] statements, Logger logger) throws DriverException {
        this.url = config.getUrl();
        this.statements = statements;
        this.minSize = config.getMinSize();
        this.maxSize = config.getMaxSize();
        this.retryCount = config.getRetryCount();
        this.poolLog = new PoolLog(logger);
        this.idleConnections = new ArrayBlockingQueue<PooledConnection>(this.maxSize);

        try {
            Class.forName(config.getDriverClass());
        } catch (ClassNotFoundException e) {
            throw ErrorCheck.wrap(e, 458, null);
        }

        // Connections are opened eagerly here; if any connect fails, the constructor throws.
        initPool(this.minSize);

        // trace
        if (logger.isLoggable(Level.FINE)) {
            poolLog.reset();
            poolLog.stat("size", this.size);
            poolLog.stat("minSize", this.minSize);
            poolLog.stat("maxSize", this.maxSize);
            LogUtil.log(Level.FINE, logger, "ConnectionPool.<init>", poolLog.toString()); //$NON-NLS-1$
        }

    }

    public ConnectionHandle get() throws DriverException {
        return get(Long.MAX_VALUE);
    }

    /**
     * The timeout is in milliseconds and only bounds the final wait; the no-argument get passes
     * Long.MAX_VALUE.
     */
    public ConnectionHandle get(long timeout) throws DriverException {
        PooledConnection t;

        // if there is an available item in the pool, return it
        if ((t = this.idleConnections.poll()) != null) {
            this.getCalls += 1;
            return t;
        }

        // if there is room in the pool, make a new item.
        synchronized (this) {
            if (this.size < this.maxSize) {
                t = new PooledConnection();
                // connect runs before size grows, so a failed connect throws without consuming a
                // slot.
                t.connect();
                this.size += 1;
                if (poolLog.isEnabled()) {
                    poolLog.event("increased pool size");
                    poolLog.stat("size", this.size);
                    poolLog.stat("maxSize", this.maxSize);
                    logStats();
                    poolLog.end("ConnectionPool.get");
                }
                this.getCalls += 1;
                return t;
            }
        }

        // wait for a connection to become available.
        try {
            this.waitGetCalls += 1;
            // If the timeout passes with no handle returned, poll yields null and that null is
            // what the caller receives.
            t = this.idleConnections.poll(timeout, TimeUnit.MILLISECONDS);
            if (poolLog.isEnabled()) {
                poolLog.event("waited for pool item");
                poolLog.stat("size", this.size);
                poolLog.stat("queue.size()", this.idleConnections.size());
                poolLog.stat("maxSize", this.maxSize);
                logStats();
                poolLog.end("ConnectionPool.get");
            }
            this.getCalls += 1;
            return t;
        } catch (InterruptedException e) {
            this.timeoutGetCalls += 1;
            throw ErrorCheck.raise(9276);
        }
    }

    /**
     * Only idle connections are closed; handles that are checked out are left alone, and size
     * drops by the connections closed, so the pool can create them again.
     */
    public synchronized void closeAll(Logger logger) {
        int n = 0;
        for (PooledConnection c : this.idleConnections) {
            c.disconnect();
            n++;
        }
        // The queue is emptied after the loop, so the disconnected handles can never be handed out
        // again.
        this.idleConnections.clear();
        this.size -= n;
    }

    /**
     * The handle is cast to PooledConnection; a cast failure or a full queue
     * (IllegalStateException from add) both count as a failed put and raise 9277.
     */
    public void put(ConnectionHandle handle) throws DriverException {
        try {
            this.idleConnections.add((PooledConnection) handle);
            this.putCalls += 1;
        } catch (Exception e) { // IllegalStateException is the only one...
            this.failedPutCalls += 1;
            throw ErrorCheck.raise(9277);
        }
    }

    /**
     * Runs under the pool lock; the check stops growth at maxSize.
     */
    private final synchronized void initPool(int count) throws DriverException {
        for (int i = 0; i < count; i++) {
            ErrorCheck.check(this.size < this.maxSize, "pool init error"); //$NON-NLS-1$
            PooledConnection t = new PooledConnection();
            t.connect();
            this.idleConnections.add(t);
            this.size += 1;
        }
    }

    /**
     * Appends the cumulative counters to the entry currently being built; callers bracket it
     * between event and end.
     */
    final void logStats() {
        poolLog.stat("getCalls", this.getCalls);
        poolLog.stat("putCalls", this.putCalls);
        poolLog.stat("waitGetCalls", this.waitGetCalls);
        poolLog.stat("timeoutGetCalls", this.timeoutGetCalls);
        poolLog.stat("failedPutCalls", this.failedPutCalls);
    }

    /**
     * The close helpers accept null and swallow SQLException, so cleanup paths never throw.
     */
    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
            }
        }
    }

    public static void closeStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
            }
        }
    }

    public static void closeResultSet(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
            }
        }
    }
}
