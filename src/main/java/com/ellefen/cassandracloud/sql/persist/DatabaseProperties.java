package com.ellefen.cassandracloud.sql.persist;

import java.util.Properties;

/** The settings of a database or a connection, by name. */
public class DatabaseProperties extends Properties {

    /** A null value removes the key: the JDBC connection sets its optional settings unchecked. */
    @Override
    public synchronized Object setProperty(String key, String value) {
        // remove returns the old value, as super.setProperty does, so callers see the same result
        // either way.
        return value == null ? remove(key) : super.setProperty(key, value);
    }

    public String getValue(String key) {
        return getProperty(key);
    }

    public int getIntProperty(String key, int defaultValue) {
        String value = getProperty(key);
        // Surrounding spaces are trimmed, so " 42 " gives 42; any other non-number throws
        // NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public void setIntProperty(String key, int value) {
        setProperty(key, Integer.toString(value));
    }

    public void setBooleanProperty(String key, boolean value) {
        setProperty(key, Boolean.toString(value));
    }

    /** Where sorts spill their rows: the property tempdirectory, else java.io.tmpdir. */
    public String getTempDirectory() {
        // The default is looked up in the JVM system properties at every call.
        return getProperty("tempdirectory", System.getProperty("java.io.tmpdir"));
    }
}
