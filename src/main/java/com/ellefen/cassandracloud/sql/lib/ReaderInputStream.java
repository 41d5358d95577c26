/*
 * Splits each char from the reader into two bytes, high then low, holding the low byte in lowByte
 * until the next read.
 */
package com.ellefen.cassandracloud.sql.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/** The characters of a reader as bytes: two per character, high byte first. */
public class ReaderInputStream extends InputStream {

    private final Reader reader;
    private int lowByte = -1;

    public ReaderInputStream(Reader reader) {
        this.reader = reader;
    }

    @Override
    public int read() throws IOException {
        if (lowByte >= 0) {
            int b = lowByte;
            lowByte = -1;
            return b;
        }
        int c = reader.read();
        if (c < 0) {
            return -1;
        }
        // For 'A' (0x0041) this call returns 0x00 and the next returns 0x41; -1 in lowByte means
        // no byte is pending.
        lowByte = c & 0xFF;
        return c >> 8;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
