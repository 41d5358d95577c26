/*
 * Loads a collection blob from the input stream into a byte array that element codecs then walk
 * through. Subclasses call write first in execute, then let codecs read from getBytes at getIndex
 * and move the cursor with setIndex. The base convert, execute and getValue return placeholders
 * that subclasses override.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.ColumnDescriptor;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.ProtocolSession;

public abstract class AbstractResultBuffer implements ProtocolHandler{

	public byte[] bytes;
	public int position;
	public ProtocolSession session;
	static String revision = "$Revision$";
	protected int length;
	protected int offset;

	public AbstractResultBuffer(ProtocolSession session) {
		this.session = session;		
	}
	

	@Override
	public Object convert(Object value) {
		return null;
	}

	@Override
	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public int getIndex() {
		return position;
	}

	@Override
	public void setIndex(int index) {
		position = index;
	}
	
	@Override
	public ProtocolSession getSession() {
		return session;
	}


	@Override
	public int execute(InputBuffer stream, ColumnDescriptor element,
			boolean lazy) throws DriverException {
		return 0;
	}


	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void write(InputBuffer stream) throws DriverException {
		// The blob size is a four-byte int; zero or negative leaves no bytes and a count of 0.
		int size = stream.readInt();
		offset = 0;
		// Skips the two count bytes so the first codec read starts at the first element.
		position = 2;
		if (size <= 0) {
			bytes = null;
			length = 0;
		} else {
			bytes = new byte[size];
			stream.readBytes(bytes, 0, size);
			// A one-byte blob cannot hold the count, so it is rejected after being consumed.
			if (size < 2) {
				bytes = null;
				length = 0;
				throw CassandraErrorFactory.createProtocolError();
			}
			// Big-endian unsigned element count, e.g. bytes 0x01 0x02 give 258.
			length = (bytes[0] & 0xff) << 8 | (bytes[1] & 0xff);
		}
	}
}
