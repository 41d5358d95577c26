package com.ellefen.cassandracloud.sql.lib;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds one log line as a text followed by [name=value] fields, then writes it: write at FINE,
 * writeInfo at INFO and writeDetail at FINER, with the method name as the source.
 */
public class LogBuilder {

    public final Logger logger;
    /**
     * Reused for every line: begin clears it, so only one line is held at a time.
     */
    private final StringBuilder line = new StringBuilder();

    public LogBuilder(Logger logger) {
        this.logger = logger;
    }

    public LogBuilder begin() {
        // setLength(0) keeps the buffer's capacity for the next line.
        line.setLength(0);
        return this;
    }

    public LogBuilder begin(String text) {
        begin();
        line.append(text);
        return this;
    }

    public LogBuilder field(String name, long value) {
        return field(name, Long.toString(value));
    }

    public LogBuilder field(String name, String value) {
        // field("rows", 3) appends "[rows=3]".
        line.append('[').append(name).append('=').append(value).append(']');
        return this;
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public boolean isDetailEnabled() {
        return logger.isLoggable(Level.FINER);
    }

    public void write(String method) {
        write(Level.FINE, method);
    }

    public void writeInfo(String method) {
        write(Level.INFO, method);
    }

    public void writeDetail(String method) {
        write(Level.FINER, method);
    }

    void write(Level level, String method) {
        // Checking the level first skips building the string when the level is off.
        if (logger.isLoggable(level)) {
            // The logger name serves as the source class.
            logger.logp(level, logger.getName(), method, line.toString());
        }
    }

    @Override
    public String toString() {
        return line.toString();
    }
}
