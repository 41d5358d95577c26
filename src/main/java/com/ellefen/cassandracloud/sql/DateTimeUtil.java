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
     * The DATE value of a java.util.Date (or its subclasses) or of yyyy-mm-dd text: the local
     * midnight of the day that it has in the calendar's time zone.
     */
    public static Object toDateValue(Object value, Calendar calendar) throws DriverException {
        java.util.Date date;
        if (value instanceof java.util.Date) {
            date = (java.util.Date) value;
        } else if (value instanceof String) {
            try {
                // Surrounding blanks are trimmed first. Text that java.sql.Date.valueOf rejects
                // ends up as error 9526, the same error as a value of any other type.
                date = java.sql.Date.valueOf(((String) value).trim());
            } catch (IllegalArgumentException e) {
                throw ErrorCheck.errorWithArgs(9526, new Object[]{value});
            }
        } else {
            throw ErrorCheck.errorWithArgs(9526, new Object[]{value});
        }
        // The calendar is cloned because setTime changes the calendar it is called on, and the
        // caller's calendar must stay as it was.
        Calendar cal = (Calendar) calendar.clone();
        cal.setTime(date);
        Calendar local = Calendar.getInstance();
        // clear() zeroes the hour, minute, second and millisecond, so setting only year, month and
        // day leaves local midnight in the default time zone.
        local.clear();
        local.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // DateValue takes seconds. floorDiv rounds down for times before 1970, so -1500 ms gives
        // -2, not -1.
        return new DateValue(Math.floorDiv(local.getTimeInMillis(), 1000L));
    }
}
