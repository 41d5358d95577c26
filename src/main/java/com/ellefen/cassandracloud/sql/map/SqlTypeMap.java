package com.ellefen.cassandracloud.sql.map;

/** Gives the shared Integer of a type code or other metadata number. */
public final class SqlTypeMap {

    private SqlTypeMap() {
    }

    public static Integer jdbcType(int code) {
        // Integer.valueOf shares the objects from -128 to 127 at least; other codes may give new
        // objects.
        return Integer.valueOf(code);
    }
}
