package com.ellefen.cassandracloud.sql.types;

import java.math.BigDecimal;
import java.math.BigInteger;

/** A TIME value: seconds since midnight plus nanoseconds; shown as hh:mm:ss[.f]. */
public class TimeValue extends DateTimeValue {

    /** The zone (an offset, 0 = the default zone) is not kept. */
    public TimeValue(int seconds, int nanos, int zone) {
        super(seconds, nanos);
    }

    @Override
    public String toString() {
        // floorMod keeps the clock in 0..86399, so -1 shows 23:59:59.
        long s = Math.floorMod(seconds, 86400L);
        String text = String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        // Nanos of 500000000 become .5: trailing zeros are dropped and the leading 0 is cut off.
        return nanos == 0 ? text : text + new BigDecimal(BigInteger.valueOf(nanos), 9)
                .stripTrailingZeros().toPlainString().substring(1);
    }
}
