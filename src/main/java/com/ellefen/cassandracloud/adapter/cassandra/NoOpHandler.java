/*
 * Supplies a session in which every operation returns without effect. connect, execute, commit,
 * bind and attachTo do nothing, isConnected reports false and getTypeInfo returns null. Callers
 * holding it therefore see a session that never connects and never yields results or type
 * metadata.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.AbstractSession;
import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.metadata.ColumnArray;
import java.sql.SQLWarning;
import com.ellefen.cassandracloud.sql.DriverException;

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
    public void connect() throws DriverException {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void execute(Listener listener, ColumnArray metadata, String sql, SQLWarning warnings) throws DriverException {
    }

    @Override
    public void commit() throws DriverException {
    }

    @Override
    public void bind(ColumnArray inputArray) throws DriverException {
    }

    @Override
    public void attachTo(Listener network) throws DriverException {
    }
}
