package com.ellefen.cassandracloud.sql.map;

/** Boxes row ids, so they can serve as map keys. */
public final class LongKey {

    private LongKey() {
    }

    public static Long valueOf(long value) {
        // Long.valueOf caches only -128 to 127; larger ids are separate objects, so compare them
        // with equals.
        return Long.valueOf(value);
    }
}
