package com.ellefen.cassandracloud.sql;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * The reserved words of the engine's SQL, which cannot stand as plain identifiers.
 */
public class SqlIdentifiers {

    private static final HashSet<String> RESERVED = new HashSet<String>(Arrays.asList(
            "ALL", "AND", "AS", "ASC", "BEGIN", "BETWEEN", "BY", "CALL", "CASE", "CAST", "CREATE",
            "CROSS", "DATE", "DECLARE", "DELETE", "DESC", "DISTINCT", "ELSE", "END", "EXCEPT",
            "EXISTS", "FALSE", "FOR", "FROM", "FULL", "GROUP", "HANDLER", "HAVING", "IN", "INNER",
            "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "LEFT", "LIKE", "LIMIT", "NOT", "NULL",
            "NULLS", "OFFSET", "ON", "OR", "ORDER", "OUTER", "RIGHT", "SELECT", "SET", "TABLE",
            "THEN", "TIME", "TIMESTAMP", "TRUE", "UNION", "UPDATE", "VALUES", "VIEW", "WHEN",
            "WHERE", "WITH"));

    /**
     * True when the name is a reserved word, in any case.
     */
    public static boolean needsSuffix(String name) {
        // The English locale keeps case mapping independent of the default locale (in Turkish,
        // "in" would not become "IN"); null is never reserved.
        return name != null && RESERVED.contains(name.toUpperCase(Locale.ENGLISH));
    }
}
