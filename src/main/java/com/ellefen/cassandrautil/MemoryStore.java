package com.ellefen.cassandrautil;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Key and trust store files held in memory by name, so that no copy on disk is needed.
 */
public class MemoryStore {

    private final HashMap<String, byte[]> files = new HashMap<String, byte[]>();

    public void put(String name, byte[] content) {
        // The array is kept as given, not copied. A later put under the same name replaces it.
        files.put(name, content);
    }

    public InputStream open(String name) throws FileNotFoundException {
        byte[] content = files.get(name);
        if (content == null) {
            // A missing name fails the same way as a missing file.
            throw new FileNotFoundException(name);
        }
        return new ByteArrayInputStream(content);
    }
}
