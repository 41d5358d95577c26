package com.ellefen.cassandracloud.sql.map;

import java.math.BigDecimal;

/**
 * Makes the engine's values from Java values: Integer for TINYINT to INTEGER, Long, Double,
 * Boolean, String and BigDecimal.
 */
public final class ValueFactory {

    private ValueFactory() {
    }

    public static Object valueOf(int value) {
        return Integer.valueOf(value);
    }

    public static Object valueOf(long value) {
        return Long.valueOf(value);
    }

    public static Object valueOf(boolean value) {
        // Always one of the shared TRUE and FALSE objects.
        return Boolean.valueOf(value);
    }

    public static Object valueOf(String value) {
        // Strings and BigDecimals pass through as the same object.
        return value;
    }

    public static Object valueOf(BigDecimal value) {
        return value;
    }

    public static Object fromDoubleBits(long bits) {
        // The bits are an IEEE 754 double: 0x3FF0000000000000L gives 1.0.
        return Double.valueOf(Double.longBitsToDouble(bits));
    }
}
