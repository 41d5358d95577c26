package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.AbstractSession;
import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.metadata.ColumnArray;
import com.ellefen.cassandracloud.sql.SqlWarnings;
import com.ellefen.cassandracloud.sql.DriverSQLException;

/**
 * An implementation of AbstractSession whose operations do nothing.
 */
public class NoOpHandler extends AbstractSession {
    static private String revision = "$Revision$";

    @Override
    public ColumnArray getTypeInfo() {
        return null;
    }

    @Override
    public void connect() throws DriverSQLException {
    }

    @Override
    public boolean isConnected() {
        // This stays false even after connect(), because connect() has no effect.
        return false;
    }

    @Override
    public void execute(Listener listener, ColumnArray metadata, String sql, SqlWarnings warnings) throws DriverSQLException {
    }

    @Override
    public void commit() throws DriverSQLException {
    }

    @Override
    public void bind(ColumnArray inputArray) throws DriverSQLException {
    }

    @Override
    public void attachTo(Listener network) throws DriverSQLException {
    }
}
