package com.ellefen.cassandracloud.sql.lib;

/** Encodes strings as standard UTF-8 (a supplementary character takes four bytes). */
public final class StringEncoder {

    private StringEncoder() {
    }

    /**
     * A long, so lengths past the int range do not overflow.
     */
    public static long encodedLength(String s) {
        long n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                n += 1;
            } else if (c < 0x800) {
                n += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < s.length()
                    && Character.isLowSurrogate(s.charAt(i + 1))) {
                n += 4;
                i++;
            } else {
                n += 3;
            }
        }
        return n;
    }

    /**
     * The bytes go to out, sized by encodedLength. The scratch space the caller passes (its
     * StringEncodeBuffer) is not needed by this encoder.
     */
    public static void encode(Object scratch, String s, EncodedBuffer out) {
        for (int i = 0; i < s.length(); i++) {
            int c = s.codePointAt(i);
            if (c >= 0x10000) {
                // codePointAt has joined the pair, so the low surrogate is skipped.
                i++;
            }
            if (c < 0x80) {
                out.put((byte) c);
            } else if (c < 0x800) {
                out.put((byte) (0xC0 | c >> 6));
                out.put((byte) (0x80 | c & 0x3F));
            } else if (c < 0x10000) {
                out.put((byte) (0xE0 | c >> 12));
                out.put((byte) (0x80 | c >> 6 & 0x3F));
                out.put((byte) (0x80 | c & 0x3F));
            } else {
                // U+1F600 gives F0 9F 98 80.
                out.put((byte) (0xF0 | c >> 18));
                out.put((byte) (0x80 | c >> 12 & 0x3F));
                out.put((byte) (0x80 | c >> 6 & 0x3F));
                out.put((byte) (0x80 | c & 0x3F));
            }
        }
    }
}
