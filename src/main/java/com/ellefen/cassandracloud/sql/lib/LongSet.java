package com.ellefen.cassandracloud.sql.lib;

import java.util.HashSet;

/** A set of longs, such as the ids of the rows a scan has returned. */
public class LongSet {

    private final HashSet<Long> values = new HashSet<>();

    public boolean add(long value) {
        // True only the first time a value is added.
        return values.add(value);
    }
}
