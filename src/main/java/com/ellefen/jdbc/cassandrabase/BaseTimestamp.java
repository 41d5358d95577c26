/*
 * Holds an instant as epoch milliseconds inherited from BaseDateTime plus a separate nanosecond
 * count, and rebuilds a java.sql.Timestamp from both.
 */
package com.ellefen.jdbc.cassandrabase;

import java.sql.Timestamp;

/**
 * A timestamp: milliseconds plus the nanoseconds of its second.
 */
public class BaseTimestamp extends BaseDateTime {
	private final int nanos;

	public BaseTimestamp(long millis, int nanos) {
		super(millis);
		this.nanos = nanos;
	}

	public long getMillis() {
		return millis;
	}

	public int getNanos() {
		return nanos;
	}

	public Timestamp toTimestamp() {
		// The Timestamp takes its sub-second part from millis, then setNanos replaces it wholly,
		// so nanos must carry the full fraction; Timestamp.setNanos throws
		// IllegalArgumentException outside 0 to 999999999.
		Timestamp ts = new Timestamp(millis);
		ts.setNanos(nanos);
		return ts;
	}

	@Override
	public String toString() {
		return toTimestamp().toString();
	}
}
