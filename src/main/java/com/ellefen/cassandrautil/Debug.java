package com.ellefen.cassandrautil;

/**
 * Checks of what the code takes for granted; a failed one is a fault of the driver, raised when
 * assertions are enabled.
 */
public final class Debug {

    private Debug() {
    }

    public static void check(String message, boolean condition) {
        // The check runs only with assertions enabled; the caller evaluates the condition either
        // way.
        assert condition : message;
    }
}
