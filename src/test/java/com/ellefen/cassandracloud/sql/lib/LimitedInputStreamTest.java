/*
 * Checks that reads and skips on a LimitedInputStream stop at the count set by setRemaining,
 * whatever the wrapped stream still holds.
 */
package com.ellefen.cassandracloud.sql.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class LimitedInputStreamTest {

    @Test
    void skipAndReadStopAtTheLimit() throws Exception {
        LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6}));
        // A new stream has nothing remaining, so the first read ends at once.
        assertEquals(-1, in.read());
        in.setRemaining(4);
        assertEquals(2, in.skip(2));
        assertEquals(3, in.read());
        byte[] rest = new byte[8];
        // Only one of the four bytes is left, so the eight-byte read returns 1.
        assertEquals(1, in.read(rest));
        assertEquals(4, rest[0]);
        assertEquals(-1, in.read());
        assertEquals(0, in.skip(5));
    }
}
