package com.ellefen.cassandracloud.sql.types;

import java.sql.Date;

/** A DATE value: the seconds of the day's local midnight. */
public class DateValue extends DateTimeValue {

    public DateValue(long seconds) {
        super(seconds);
    }

    @Override
    public String toString() {
        // Formats the instant's date in the default time zone and drops the time.
        return new Date(getTime()).toString();
    }
}
