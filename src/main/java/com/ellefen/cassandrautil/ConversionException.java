package com.ellefen.cassandrautil;

/**
 * Bytes that do not decode to text.
 */
public class ConversionException extends UtilException {

    public ConversionException(String detail) {
        // Raised by CharDecoder for bytes that fail UTF-8 decoding.
        super(1005, detail);
    }
}
