package com.ellefen.cassandracloud.sql.types;

import java.util.Arrays;

/** A binary value; equal to another with the same bytes, ordered by unsigned bytes. */
public class BytesValue implements Comparable<BytesValue> {

    private final byte[] bytes;

    /** With copy set, the value keeps its own copy of the array. */
    public BytesValue(byte[] bytes, boolean copy) {
        // Without copy, the value shares the caller's array, so later changes to the array show in
        // the value.
        this.bytes = copy ? bytes.clone() : bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BytesValue && Arrays.equals(bytes, ((BytesValue) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public int compareTo(BytesValue other) {
        // Unsigned, so 0x80 sorts after 0x7F. Where one array is a prefix of the other, the
        // shorter sorts first.
        return Arrays.compareUnsigned(bytes, other.bytes);
    }

    /** The bytes in hexadecimal, two digits each. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte is split into two nibbles, with lower-case digits, so 0xAB gives "ab".
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }
}
