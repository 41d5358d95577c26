package com.ellefen.cassandracloud.sql.types;

import java.sql.Types;

/** DATE, TIME and TIMESTAMP; the scale is the number of fraction digits of the seconds. */
public class DateTimeDataType extends DataType {

    public DateTimeDataType(int typeCode, int precision, int fractionDigits, int nativeType) {
        super(typeCode, precision, fractionDigits, nativeType);
    }

    /** yyyy-mm-dd, hh:mm:ss or both, with the fraction. */
    @Override
    public int getDisplaySize() {
        // Widths of yyyy-mm-dd, hh:mm:ss and both. A fraction adds a point plus scale digits, so
        // TIME with scale 3 shows 12 and TIMESTAMP with scale 9 shows 29.
        int size = typeCode == Types.DATE ? 10 : typeCode == Types.TIME ? 8 : 19;
        return typeCode == Types.DATE || scale == 0 ? size : size + 1 + scale;
    }
}
