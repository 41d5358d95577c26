package com.ellefen.cassandrautil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes a message to a logger with the calling class (or method tag) as its source.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void log(Level level, Logger logger, String className, String message) {
        log(level, logger, className, message, null);
    }

    public static void log(Level level, Logger logger, String className, String message, Throwable thrown) {
        // A null logger turns logging off. The level check avoids the call, and logp gets no
        // method name.
        if (logger != null && logger.isLoggable(level)) {
            logger.logp(level, className, null, message, thrown);
        }
    }
}
