package com.ellefen.cassandracloud.sql.types;

/** A TIMESTAMP value. */
public class TimestampValue extends DateTimeValue {

    public TimestampValue(long seconds, int nanos) {
        super(seconds, nanos);
    }

    /** The zone (an offset, 0 = the default zone) is not kept: the instant is absolute. */
    public TimestampValue(long seconds, int nanos, int zone) {
        // Gives the same result as the two-argument form: the zone argument changes neither
        // seconds nor nanos.
        super(seconds, nanos);
    }
}
