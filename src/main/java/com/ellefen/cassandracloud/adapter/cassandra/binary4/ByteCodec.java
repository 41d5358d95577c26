/*
 * Decodes a one-byte value framed by a length prefix, either from a transport's input stream or
 * from a protocol handler's byte array and index. Both decode paths require a length of exactly 1.
 * The stream path maps a zero or negative length to null, while the array path raises a protocol
 * error for it. appendTo reuses the stream decode and prints "null" for an absent value.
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

public class ByteCodec extends Codec {
	
	/**
	 * Shared instance whose reader supplies the size and value of the array path's length prefix.
	 */
	public static ByteCodec INSTANCE = new ByteCodec(new IntReader());
	
	ByteReader reader;
	
	protected ByteCodec(ByteReader reader){

		this.reader = reader;
	}
	
	@Override
	public Byte decode(AbstractTransport t) throws DriverException{
		InputBuffer data = t.stream;
		Byte b;

		int size = data.readInt();
		if( size <= 0){
			return null;
		}
		if( size != 1){
			t.throwProtocolError();
		}
		b = data.readByte();
		return b;
	}

	@Override
	public Byte decode(ProtocolHandler protocolHandler) throws DriverException {
		// Num bytes is constant for all numbers of this type
		Byte b;

		byte[] buffer = protocolHandler.getBytes();
		int len = buffer.length;
		final int startIndex = protocolHandler.getIndex();
		final int sizeDataLength = reader.prefixSize();
		int index = startIndex;

		// The prefix must fit before it is read, and the value byte is then checked against the
		// same array length. The handler index moves only after both checks pass.
		if (len < index + sizeDataLength) {
			throw CassandraErrorFactory.createProtocolError();
		}

		int size = reader.readLength(buffer, index);
		index += sizeDataLength;
		if (1 != size || len < index + size) {
			throw CassandraErrorFactory.createProtocolError();
		}

		b = buffer[index++];

		protocolHandler.setIndex(index);

		return b;
	}

	@Override
	public boolean valuesEqual(Object x, Object y) {
		return ((Byte) x).equals(y);
	}
	
	@Override
	public void appendTo(AbstractTransport t, StringBuilder sb) {
		Byte b = decode(t);
		if( b == null){
			sb.append("null");
			return;
		}
		sb.append(b);
	}
	
}
