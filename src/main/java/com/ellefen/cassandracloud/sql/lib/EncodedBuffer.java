package com.ellefen.cassandracloud.sql.lib;

/** Bytes produced by an encoder: an array and the number of bytes used. */
public class EncodedBuffer {

    private final byte[] bytes;
    private int length;

    public EncodedBuffer(int capacity) {
        bytes = new byte[capacity];
    }

    void put(byte b) {
        // The capacity is fixed; putting more bytes throws ArrayIndexOutOfBoundsException. Only
        // the first getLength bytes are used.
        bytes[length++] = b;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getLength() {
        return length;
    }
}
