package com.ellefen.cassandracloud.sql.lib;

import java.util.ArrayList;

/** A list of values that also keeps a key (a name) for each, for lookup by name. */
public class ValueArray {

    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<Object> values = new ArrayList<>();

    /**
     * Keys may repeat; indexOf finds the first.
     */
    public void add(String key, Object value) {
        keys.add(key);
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    public Object get(int index) {
        return values.get(index);
    }

    public void setKey(int index, String key) {
        // Renames in place: the value keeps its position, and later lookups use the new key.
        keys.set(index, key);
    }

    /** The position of the first value with this key, or -1. */
    public int indexOf(String key) {
        return keys.indexOf(key);
    }
}
