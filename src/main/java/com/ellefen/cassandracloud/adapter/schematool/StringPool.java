/*
 * Keeps the first instance seen for each string value and returns it for equal strings later, so
 * repeated names share one object.
 */
package com.ellefen.cassandracloud.adapter.schematool;

import java.util.HashMap;
import java.util.Map;

public class StringPool {
    private static final Map<String,String> pool = new HashMap<>(100000);
    
    public static String intern(String str) {
        String pooled = pool.get(str);
        if (pooled != null) {
            return pooled;
        }
        pool.put(str,str);
        return str;
    } // intern
}
