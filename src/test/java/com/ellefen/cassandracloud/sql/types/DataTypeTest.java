/*
 * Checks how types from TypeFactory convert values and compare values of different kinds; errorOf
 * returns the code of the DriverException that a failing conversion throws.
 */
package com.ellefen.cassandracloud.sql.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.cassandracloud.sql.DriverException;

import java.math.BigDecimal;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class DataTypeTest {

    private static DataType type(int code) {
        return TypeFactory.getInstance().get(code);
    }

    private static int errorOf(int code, Object value) {
        return assertThrows(DriverException.class, () -> type(code).convert(null, value, null)).getErrorCode();
    }

    @Test
    void convertsBetweenKindsAndRejectsWhatDoesNotFit() {
        // Surrounding spaces are trimmed before the text is parsed as an integer.
        assertEquals(42, type(Types.INTEGER).convert(null, " 42 ", null));
        assertEquals(7L, type(25).convert(null, 7, null));
        // BigDecimal equality counts scale, so the double 1.5 must convert to exactly 1.5, with
        // scale 1.
        assertEquals(new BigDecimal("1.5"), type(Types.DECIMAL).convert(null, 1.5, null));
        assertEquals("12:30:05", type(Types.TIME).convert(null, "12:30:05", null).toString());
        assertEquals("2024-02-29", type(Types.DATE).convert(null, "2024-02-29", null).toString());
        assertEquals("2024-02-29 10:00:00.25", type(Types.TIMESTAMP).convert(null, "2024-02-29 10:00:00.25", null).toString());
        assertEquals(new BytesValue(new byte[]{10, -1}, false), type(61).convert(null, "0aff", null));
        assertEquals(Boolean.TRUE, type(Types.BOOLEAN).convert(null, "TRUE", null));
        // 40000 lies above the SMALLINT maximum of 32767 and fails with 5510; unparsable text
        // fails with 5509, and a Boolean into INTEGER fails with 5506.
        assertEquals(5510, errorOf(Types.SMALLINT, 40000));
        assertEquals(5509, errorOf(Types.INTEGER, "4x"));
        assertEquals(5509, errorOf(Types.DATE, "2024-13-45x"));
        assertEquals(5506, errorOf(Types.INTEGER, Boolean.TRUE));

        DataType any = type(Types.INTEGER);
        // null orders before any value, and numbers compare by value across Integer, Long, Double
        // and BigDecimal, ignoring scale.
        assertTrue(any.compare(null, 1) < 0);
        assertEquals(0, any.compare(2, new BigDecimal("2.00")));
        assertTrue(any.compare(3L, 2.5) > 0);
        // A DateValue and a TimestampValue at the same second compare equal.
        assertEquals(0, type(Types.TIMESTAMP).compare(new DateValue(86400), new TimestampValue(86400, 0)));
    }
}
