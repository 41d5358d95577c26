/*
 * Numeric types report radix 10. For the integral codes they flag values outside the matching Java
 * primitive bounds, which DataType.convertNumber turns into error 5510.
 */
package com.ellefen.cassandracloud.sql.types;

import java.math.BigDecimal;
import java.sql.Types;

/** The exact and approximate numeric types. */
public class NumericDataType extends DataType {

    public NumericDataType(int typeCode, long precision, int scale, int nativeType) {
        super(typeCode, precision, scale, nativeType);
    }

    @Override
    public int getRadix() {
        return 10;
    }

    /** Integral types check their bounds; the others take any number. */
    @Override
    public int checkRange(Object value) {
        long min;
        long max;
        switch (typeCode) {
        case Types.TINYINT:
            min = Byte.MIN_VALUE;
            max = Byte.MAX_VALUE;
            break;
        case Types.SMALLINT:
            min = Short.MIN_VALUE;
            max = Short.MAX_VALUE;
            break;
        case Types.INTEGER:
            min = Integer.MIN_VALUE;
            max = Integer.MAX_VALUE;
            break;
        case 25:
            min = Long.MIN_VALUE;
            max = Long.MAX_VALUE;
            break;
        default:
            return 0;
        }
        // A non-number counts as in range; convertNumber has already parsed any text into a
        // BigDecimal.
        if (!(value instanceof Number)) {
            return 0;
        }
        // Comparing as BigDecimal keeps fractions and values near the long bounds exact: 127.5 for
        // TINYINT gives 1, though its intValue of 127 would fit.
        BigDecimal v = decimal(value);
        return v.compareTo(BigDecimal.valueOf(min)) < 0 ? -1
                : v.compareTo(BigDecimal.valueOf(max)) > 0 ? 1 : 0;
    }
}
