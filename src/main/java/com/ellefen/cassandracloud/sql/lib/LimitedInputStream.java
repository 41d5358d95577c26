/*
 * Wraps an input stream and lets at most a set number of bytes through, reporting end of stream
 * once that count is used up. The limit starts at zero, so every read returns -1 until
 * setRemaining is called. Each read or skip subtracts what it consumed from the limit.
 */
package com.ellefen.cassandracloud.sql.lib;

import java.io.IOException;
import java.io.InputStream;

final public class LimitedInputStream extends InputStream {
	
	private long remaining;

	private InputStream in;

	public LimitedInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		if (remaining <= 0) {
			return -1;
		}

		int b = in.read();
		if (b >= 0) {
			--remaining;
		}
		return b;
	}

	/**
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] b) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		}

		if (remaining <= 0) {
			return -1;
		}

		int len = b.length;
		// Caps the request at the limit: a 1024-byte buffer with 100 bytes remaining asks the
		// inner stream for at most 100.
		if (len > remaining) {
			len = (int) remaining;
		}
		int count = in.read(b, 0, len);
		// Only a positive count is subtracted, so a -1 end-of-stream result leaves the limit
		// unchanged.
		if (count > 0) {
			remaining -= count;
		}
		return count;
	}

	/**
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		}
		if (remaining <= 0) {
			return -1;
		}

		if (len > remaining) {
			len = (int) remaining;
		}
		int count = in.read(b, off, len);
		if (count > 0) {
			remaining -= count;
		}
		return count;
	}

	/**
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException{
		in.close();
	}

	/**
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {
		// The limit is clamped to the int range before the cast, so a remaining of 2^32 gives
		// Integer.MAX_VALUE rather than a wrapped value.
		return Math.min(in.available(),
				(int) Math.min(Integer.MAX_VALUE, remaining));
	}

	/**
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long n) throws IOException {
		// Skipped bytes use up the limit like bytes read.
		long skipped = n <= 0 ? 0 : in.skip(Math.min(remaining, n));
		remaining -= skipped;
		return skipped;
	}

	public long getRemaining() {
		return this.remaining;
	}

	/**
	 * Sets a fresh limit, which lets the same wrapper be reused for the next segment of the inner
	 * stream.
	 */
	public void setRemaining(long remaining) {
		this.remaining = remaining;
	}
}
