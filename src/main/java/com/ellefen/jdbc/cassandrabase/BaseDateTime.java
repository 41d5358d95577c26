package com.ellefen.jdbc.cassandrabase;

/**
 * A point in time in milliseconds since 1970-01-01 UTC.
 */
public class BaseDateTime {
	protected final long millis;

	public BaseDateTime(long millis) {
		// Negative for points before 1970.
		this.millis = millis;
	}

	public long getTime() {
		return millis;
	}
}
