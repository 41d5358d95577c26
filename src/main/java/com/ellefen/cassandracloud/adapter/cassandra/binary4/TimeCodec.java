/*
 * Decodes time-of-day values sent as an 8-byte count of nanoseconds, from the transport stream or
 * from a protocol handler's byte array, into TimeValue objects holding whole seconds and leftover
 * nanoseconds. appendTo reads the same value from the stream and formats it as a quoted
 * 'hh:mm:ss.nnnnnnnnn' literal instead. On the stream, a zero or negative length means null, while
 * the array path accepts only length 8.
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
import com.ellefen.cassandracloud.sql.types.TimeValue;

public class TimeCodec extends Codec {

	public static TimeCodec INSTANCE = new TimeCodec(new IntReader());
	ByteReader reader;
	
	
	protected TimeCodec(ByteReader reader){
		this.reader = reader;
	}
	
	@Override
	public TimeValue decode(AbstractTransport t) throws DriverException {
		InputBuffer data = t.stream;
		long nanoSecs = 0;

		int size = data.readInt();

		if( size <= 0){
			return null;
		}

		if( size != 8){
			t.throwProtocolError();
		}

		nanoSecs = data.readLong();
				
		// Splits the count into seconds and nanoseconds: 3723000000500 gives 3723 seconds and 500
		// nanoseconds.
		return new TimeValue( (int) (nanoSecs / 1000000000L ), (int) (nanoSecs % 1000000000L), 0 );
	}

	@Override
	public TimeValue decode(ProtocolHandler protocolHandler) throws DriverException {


		byte[] buffer = protocolHandler.getBytes();
		int len = buffer.length;
		final int startIndex = protocolHandler.getIndex();
		final int sizeDataLength = reader.prefixSize();
		int index = startIndex;

		if (len < index + sizeDataLength) {
			throw CassandraErrorFactory.createProtocolError();
		}

		int size = reader.readLength(buffer, index);
		index += sizeDataLength;
		// Any size other than 8, including a negative null marker, is a protocol error here.
		if (8 != size || len < index + size) {
			throw CassandraErrorFactory.createProtocolError();
		}

		// Big-endian assembly of the 8 bytes. Only the top byte keeps its sign, which lands in bit
		// 63.
		Long t = (long) buffer[index++]
				<< 56 | (long) (buffer[index++] & 0xff)
				<< 48 | (long) (buffer[index++] & 0xff)
				<< 40 | (long) (buffer[index++] & 0xff)
				<< 32 | (long) (buffer[index++] & 0xff)
				<< 24 | (long) (buffer[index++] & 0xff)
				<< 16 | (long) (buffer[index++] & 0xff)
				<< 8 | (long) (buffer[index++] & 0xff);

		protocolHandler.setIndex(index);

		return new TimeValue ( (int) ( t / 1000000000L ), (int) (t % 1000000000L), 0 );
	}

	@Override
	public boolean valuesEqual(Object x, Object y) {
		return ((TimeValue) x).equals(y);
	}
	
	@Override
	public void appendTo(AbstractTransport t, StringBuilder sb) {
		InputBuffer data = t.stream;
		int size = data.readInt();
		long nanoSecs;

		if( size <= 0 ){
			sb.append("null");
			return;
		}

		if( size != 8){
			t.throwProtocolError();
		}

		
		nanoSecs = data.readLong();
		
	    long nanosRemaining = nanoSecs % 1000000000L;
	    long seconds = nanoSecs / 1000000000L;
		
			
	    // Adding 10^9 and dropping the leading 1 pads the fraction to nine digits, so 500 becomes
	    // 000000500.
	    String nanosecondsAsString = Long.toString(nanosRemaining + 1000000000).substring(1);
	    long secondsRemaining = seconds % 60;
	    long minutes = seconds / 60;
	    long minutesRemaining = minutes % 60;
	    // For 3723000000500 this yields 1 hour, 2 minutes and 3 seconds, so the literal is
	    // '01:02:03.000000500'.
	    long hours = minutes / 60;

	    sb.append('\'').append(hours < 10 ? "0" + hours : hours)
	    		.append(':')
	              .append(minutesRemaining < 10 ? "0" + minutesRemaining : minutesRemaining)
	              .append(':')
	              .append(secondsRemaining < 10 ? "0" + secondsRemaining : secondsRemaining)
	    		.append('.')

	    		.append(nanosecondsAsString).append('\'');
	}


}
