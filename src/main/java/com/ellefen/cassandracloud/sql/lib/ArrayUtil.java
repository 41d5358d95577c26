package com.ellefen.cassandracloud.sql.lib;

/**
 * Static helpers for int arrays; the class has no instances.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /** Sets each element to its own index: 0, 1, 2 ... */
    public static void fillSequence(int[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = i;
        }
    }
}
