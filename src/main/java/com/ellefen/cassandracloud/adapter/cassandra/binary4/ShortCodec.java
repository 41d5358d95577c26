/*
 * Decodes a two-byte value framed by a length prefix, either from a transport's input stream or
 * from a protocol handler's byte array, advancing the handler index past the value. The stream
 * path maps a zero or negative length to null, which appendTo prints as "null". The array path
 * demands a length of exactly 2.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary4;

import com.ellefen.cassandracloud.adapter.cassandra.binary3.IntReader;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;

public class ShortCodec extends Codec {
	
	/**
	 * Shared instance whose reader supplies the array path's length prefix.
	 */
	public static ShortCodec INSTANCE = new ShortCodec(new IntReader());
	
	ByteReader reader;
	
	protected ShortCodec(ByteReader reader){
		this.reader = reader;
	}
	
	@Override
	public Short decode(AbstractTransport t) throws DriverException{
		InputBuffer data = t.stream;
		Short s;

		int size = data.readInt();
		if( size <= 0){
			return null;
		}
		if( size != 2){
			t.throwProtocolError();
		}
		s = data.readShort();
		return s;
	}

	@Override
	public Short decode(ProtocolHandler protocolHandler) throws DriverException {

		// Num bytes is constant for all numbers of this type
		Short s;

		byte[] buffer = protocolHandler.getBytes();
		int len = buffer.length;
		// The handler's index is the offset where this value's length prefix starts.
		final int startIndex = protocolHandler.getIndex();
		final int sizeDataLength = reader.prefixSize();
		int index = startIndex;

		// Both the prefix and the two value bytes are bounds-checked against the array before
		// anything is read.
		if (len < index + sizeDataLength) {
			throw CassandraErrorFactory.createProtocolError();
		}

		int size = reader.readLength(buffer, index);
		index += sizeDataLength;
		if (2 != size || len < index + size) {
			throw CassandraErrorFactory.createProtocolError();
		}

		// Big-endian: bytes 0xFF 0xFE give 0xFFFE, which the cast turns into -2.
		s = (short) ((buffer[index++] & 0xff) << 8 | (buffer[index++] & 0xff));

		protocolHandler.setIndex(index);

		return s;
	}

	@Override
	public boolean valuesEqual(Object x, Object y) {
		return ((Short) x).equals(y);
	}
	
	@Override
	public void appendTo(AbstractTransport t, StringBuilder sb) {
		Short s = decode(t);
		if( s == null){
			sb.append("null");
			return;
		}
		sb.append(s);
	}
	
}
