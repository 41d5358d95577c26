/*
 * Decodes variable-length integers, stored as two's-complement big-endian bytes, into a BigDecimal
 * with scale 0. Values come either from the response stream after a four-byte size or from a
 * collection blob after a short length prefix.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class VarintCodec extends Codec {

	public static VarintCodec instance = new VarintCodec(new ShortLengthReader());
	ByteReader lengthReader;

	protected VarintCodec(ByteReader lengthReader) {
		this.lengthReader = lengthReader;
	}

	@Override
	public BigDecimal decode(AbstractTransport response) throws DriverException {
		InputBuffer input = response.stream;
		int size = input.readInt();

		// Zero or negative size means null.
		if (size <= 0) {
			return null;
		} 
		byte[] bytes = new byte[size];
		input.readBytes(bytes, 0, size);
		// The BigInteger constructor reads the bytes as signed big-endian: 0xFF gives -1 and 0x00
		// 0x80 gives 128.
		BigInteger bigInt = new BigInteger( bytes);
		return new BigDecimal(bigInt);
	}
	
	@Override
	public BigDecimal decode(ProtocolHandler handler) throws DriverException {
		byte[] bytes = handler.getBytes();
		int length = bytes.length;
		final int index = handler.getIndex();
		int prefixSize = lengthReader.prefixSize();
		
		if (length < index + prefixSize) {
			throw CassandraErrorFactory.createProtocolError();
		}
		int size = lengthReader.readLength(bytes, index);
		
		int i = index + prefixSize;
		
		// Ensures the whole value lies inside the blob before copying it.
		if (length < i + size) {
			throw CassandraErrorFactory.createProtocolError();
		}
		
		byte[] valueBytes = new byte[size];
		System.arraycopy(bytes, i, valueBytes, 0, size);
		BigInteger bigInt = new BigInteger( valueBytes);
		// Advances past the prefix and the value bytes.
		handler.setIndex(i + size);
		return new BigDecimal(bigInt);
	}


	@Override
	public boolean valuesEqual(Object first, Object second) {
		// BigDecimal.equals also compares scale; every value decoded here has scale 0.
		return (((BigDecimal) first).equals(second));
	}

}
