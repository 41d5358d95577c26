package com.ellefen.cassandracloud.sql.lib;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Traces the steps of one connection to a logger at FINER: method entries and named values.
 */
public class DebugTracer {

    private final Logger logger;

    public DebugTracer(Logger logger) {
        this.logger = logger;
    }

    /**
     * True when the logger records FINER, the level enter and trace use.
     */
    public boolean isEnabled() {
        return logger.isLoggable(Level.FINER);
    }

    public void enter(String method) {
        logger.logp(Level.FINER, logger.getName(), method, "ENTRY");
    }

    public void trace(String name, String value) {
        // No source method is given; the message reads like "rows=3".
        logger.logp(Level.FINER, logger.getName(), null, name + "=" + value);
    }

    public void log(Level level, String message) {
        logger.logp(level, logger.getName(), null, message);
    }
}
