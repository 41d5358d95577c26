package com.ellefen.cassandracloud.adapter.cassandra;

/**
 * Source of bytes to copy into a caller's buffer.
 */
public interface ByteReader {
    int remaining();
    
    /**
     * Fills buffer starting at offset and returns an int count.
     */
    int readInto(byte[] buffer, int offset);
}
