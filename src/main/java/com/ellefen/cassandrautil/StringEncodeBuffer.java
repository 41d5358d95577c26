/*
 * Decodes whole UTF-8 values into strings through a char array that grows on demand, sharing one
 * CharDecoder with streaming callers.
 */
package com.ellefen.cassandrautil;

/**
 * Scratch space of one connection for turning received UTF-8 into strings.
 */
public class StringEncodeBuffer implements ProtocolSession {

    private final CharDecoder decoder = new CharDecoder();
    private char[] chars = new char[4096];

    @Override
    public String decode(byte[] buf, int off, int len) throws ConversionException {
        // Each UTF-8 byte yields at most one UTF-16 char, so len chars always suffice.
        if (chars.length < len) {
            chars = new char[len];
        }
        // Resetting drops any state left by streaming use of the shared decoder, so decode must
        // not run between streaming calls.
        decoder.reset();
        int n = decoder.decode(buf, off, len, chars, 0, len, true);
        return new String(chars, 0, n);
    }

    @Override
    public CharDecoder getDecoder() {
        return decoder;
    }

    @Override
    public int getPacketLimit() {
        return chars.length;
    }
}
