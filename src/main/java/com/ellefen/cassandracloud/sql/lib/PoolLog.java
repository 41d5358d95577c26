package com.ellefen.cassandracloud.sql.lib;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The log line of a connection pool: an event, statistics as fields, ended by the method. */
public class PoolLog extends LogBuilder {

    public PoolLog(Logger logger) {
        super(logger);
    }

    /**
     * FINE is the level end writes at.
     */
    public boolean isEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void reset() {
        begin();
    }

    public PoolLog event(String text) {
        begin(text);
        return this;
    }

    public PoolLog stat(String name, long value) {
        field(name, value);
        return this;
    }

    public void end(String method) {
        // Writes nothing unless FINE is enabled; the line stays until the next event or reset.
        write(method);
    }
}
