package com.ellefen.cassandrautil;

/**
 * Per-connection text decoding for the native protocol: whole values at once, or through the
 * streaming decoder for values that span buffer refills.
 */
public interface ProtocolSession {

    /**
     * Decodes len bytes of UTF-8 at off.
     */
    String decode(byte[] buf, int off, int len) throws ConversionException;

    /**
     * The decoder keeps partial input between calls, so reset it before each new value.
     */
    CharDecoder getDecoder();

    /**
     * Largest text, in bytes, decoded without growing the scratch space.
     */
    int getPacketLimit();
}
