package com.ellefen.cassandrautil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Streaming UTF-8 decoder: with endOfInput false an incomplete multibyte sequence at the end of
 * the input is left unconsumed, to be passed again with the bytes that follow it.
 */
public class CharDecoder {

    /**
     * REPORT turns malformed or unmappable bytes into a ConversionException instead of replacement
     * characters.
     */
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
    private int consumed;

    public void reset() {
        decoder.reset();
        consumed = 0;
    }

    /**
     * Returns the number of chars written to dst; getBytesConsumed gives the bytes used.
     */
    public int decode(byte[] src, int srcOff, int srcLen, char[] dst, int dstOff, int dstLen,
            boolean endOfInput) throws ConversionException {
        ByteBuffer in = ByteBuffer.wrap(src, srcOff, srcLen);
        CharBuffer out = CharBuffer.wrap(dst, dstOff, dstLen);
        CoderResult result = decoder.decode(in, out, endOfInput);
        if (result.isError()) {
            throw new ConversionException(result.toString());
        }
        if (endOfInput) {
            // Once endOfInput has been passed and the decoder flushed, reset must be called before
            // it decodes again.
            decoder.flush(out);
        }
        // Unconsumed bytes must be passed again together with the bytes that follow. Examples are
        // E2 82 of a split E2 82 AC, or the rest left over when dst fills.
        consumed = in.position() - srcOff;
        return out.position() - dstOff;
    }

    public int getBytesConsumed() {
        return consumed;
    }
}
