/*
 * Holds only a private static revision-keyword string for the Cassandra package.
 */
package com.ellefen.jdbc.cassandra;

public class CassandraConstants {
    @SuppressWarnings({ "UnusedDeclaration" })
    private static String footprint= "$Revision$";
}
