/*
 * Keeps distinct ints in a growable array in insertion order; add rejects duplicates through the
 * linear scan in contains, so each add or lookup costs time proportional to size.
 */
package com.ellefen.cassandracloud.sql.lib;

import java.util.Arrays;

/** A small set of ints kept in the order they were added. */
public class IntSet {

    private int[] values = new int[4];
    private int size;

    public boolean add(int value) {
        if (contains(value)) {
            return false;
        }
        if (size == values.length) {
            // Doubles a full array, 4 to 8 to 16, and size is at least 4 here, so the new length
            // is never zero.
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
        return true;
    }

    public boolean contains(int value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public int get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(index);
        }
        return values[index];
    }

    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
