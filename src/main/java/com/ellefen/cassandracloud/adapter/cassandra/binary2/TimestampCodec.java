/*
 * Decodes timestamp values held as 8-byte signed milliseconds. They are read either from the
 * response stream after a four-byte size or from a collection blob after the reader's short
 * prefix. Each value is split into whole seconds plus nanoseconds for TimestampValue.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.types.TimestampValue;

public class TimestampCodec extends Codec {

	public static TimestampCodec instance = new TimestampCodec(new ShortLengthReader());
	ByteReader lengthReader;

	protected TimestampCodec(ByteReader lengthReader) {
		this.lengthReader = lengthReader;
	}

	@Override
	public TimestampValue decode(AbstractTransport response) throws DriverException {
		InputBuffer input = response.stream;
		// Four-byte size; zero or negative means a null value.
		int size = input.readInt();

		if (size <= 0) {
			return null;
		} else if (size != 8) {
			// unexpected size: raises a protocol error
			response.throwProtocolError();
		}
		long millis = input.readLong();
		// Division truncates toward zero, so negative millis need the correction below. For
		// example, -1500 gives seconds -1 and remainder -500, which becomes seconds -2 and 500 ms,
		// i.e. -1.5 s.
		long seconds = millis / 1000L;
		int nanos = (int)(millis % 1000);
		if (nanos < 0) {
		  nanos = 1000 + nanos;
           seconds--;
		  } 
		return new TimestampValue(seconds, nanos * 1000000);
	}


	@Override
	public TimestampValue decode(ProtocolHandler handler) throws DriverException {
		byte[] bytes = handler.getBytes();
		int length = bytes.length;
		final int index = handler.getIndex();
		int prefixSize = lengthReader.prefixSize();
		
		// The length prefix must lie inside the blob before it is read.
		if (length < index + prefixSize) {
			throw CassandraErrorFactory.createProtocolError();
		}
		int size = lengthReader.readLength(bytes, index);
		int i = index + prefixSize;

		// The size must be exactly 8 and all 8 bytes must be present; otherwise a protocol error
		// is thrown and the cursor stays put.
		if (8 == size && length >= i  + size) {
			// Big-endian assembly; the first byte keeps its sign, so negative times come out
			// right.
			long millis = 
				(long)bytes[i++] << 56 |
				(long)(bytes[i++] & 0xff) << 48 | 
				(long)(bytes[i++] & 0xff) << 40 | 
				(long)(bytes[i++] & 0xff) << 32 | 
				(long)(bytes[i++] & 0xff) << 24 | 
				(long)(bytes[i++] & 0xff) << 16 |
				(long)(bytes[i++] & 0xff) << 8 | 
				(long)(bytes[i++] & 0xff);			
			handler.setIndex(i);
			
			// floorDiv and floorMod give the same split as the stream path: 1500 gives (1,
			// 500000000) and -1500 gives (-2, 500000000).
			return new TimestampValue(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000);
		} else {
			throw CassandraErrorFactory.createProtocolError();
		}
	}


	@Override
	public boolean valuesEqual(Object first, Object second) {
		// Equal when getTime matches; both arguments must be TimestampValue.
		return (((TimestampValue) first).getTime() == ((TimestampValue) second).getTime());
	}

}
