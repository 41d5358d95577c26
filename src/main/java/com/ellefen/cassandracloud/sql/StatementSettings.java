package com.ellefen.cassandracloud.sql;

/**
 * A statement setting's value to use when the statement leaves it at 0.
 */
public class StatementSettings {

    private final int defaultValue;

    /**
     * Any int is kept as given, including 0 or a negative; nothing checks it.
     */
    public StatementSettings(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getDefaultValue() {
        return defaultValue;
    }
}
