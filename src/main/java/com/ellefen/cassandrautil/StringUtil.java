/*
 * Holds nullIfEmpty, which turns a null or zero-length string into null.
 */
package com.ellefen.cassandrautil;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static String nullIfEmpty(String s) {
        return s == null || s.length() == 0 ? null : s;
    }
}
