package com.ellefen.cassandracloud.sql.types;

import java.sql.Timestamp;

/**
 * A point in time as seconds since 1970-01-01 00:00 UTC plus nanoseconds. Date, time and
 * timestamp values compare by that instant; a time of day counts from midnight.
 */
public class DateTimeValue implements Comparable<DateTimeValue> {

    public final long seconds;
    public final int nanos;

    public DateTimeValue(long seconds) {
        this(seconds, 0);
    }

    protected DateTimeValue(long seconds, int nanos) {
        this.seconds = seconds;
        this.nanos = nanos;
    }

    /** Milliseconds since 1970. */
    public long getTime() {
        // Precision below the millisecond is dropped: 1 second with 2500600 nanos gives 1002.
        return seconds * 1000L + nanos / 1000000;
    }

    @Override
    public int compareTo(DateTimeValue other) {
        // Seconds decide first and nanos only on a tie, so any mix of subclasses orders by the
        // instant alone.
        int c = Long.compare(seconds, other.seconds);
        return c != 0 ? c : Integer.compare(nanos, other.nanos);
    }

    @Override
    public boolean equals(Object other) {
        // The subclass is ignored, so a date and a timestamp at the same instant are equal.
        // hashCode agrees because it uses the same two fields.
        return other instanceof DateTimeValue && compareTo((DateTimeValue) other) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds) * 31 + nanos;
    }

    /** yyyy-mm-dd hh:mm:ss.f in the default time zone. */
    @Override
    public String toString() {
        // Whole seconds carry no fraction, so setNanos sets the entire fraction. It throws unless
        // nanos is in 0..999999999.
        Timestamp ts = new Timestamp(seconds * 1000L);
        ts.setNanos(nanos);
        return ts.toString();
    }
}
