package com.ellefen.cassandracloud.adapter.cassandra;

/**
 * Source of bytes to copy into a caller's buffer.
 */
public interface ByteReader {
    int prefixSize();
    
    /**
     * Reads the length prefix that starts at offset of buffer.
     */
    int readLength(byte[] buffer, int offset);
}
