package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.types.DateValue;

import java.sql.Timestamp;
import java.util.Calendar;

public final class DateTimeUtil {

    private DateTimeUtil() {
    }

    /** A time in milliseconds as yyyy-mm-dd hh:mm:ss.f in the default time zone. */
    public static String format(long millis) {
        return new Timestamp(millis).toString();
    }

    /**
     * The DATE value of a java.util.Date (or its subclasses) or of yyyy-mm-dd text: the midnight
     * that starts its day in the calendar's time zone.
     */
    public static Object toDateValue(Object value, Calendar calendar) throws DriverException {
        java.util.Date date;
        if (value instanceof java.util.Date) {
            date = (java.util.Date) value;
        } else if (value instanceof String) {
            try {
                date = java.sql.Date.valueOf(((String) value).trim());
            } catch (IllegalArgumentException e) {
                throw ErrorCheck.errorWithArgs(9526, new Object[]{value});
            }
        } else {
            throw ErrorCheck.errorWithArgs(9526, new Object[]{value});
        }
        Calendar cal = (Calendar) calendar.clone();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return new DateValue(Math.floorDiv(cal.getTimeInMillis(), 1000L));
    }
}
