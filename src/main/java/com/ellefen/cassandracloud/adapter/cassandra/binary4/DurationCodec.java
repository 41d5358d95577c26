/*
 * Decodes a duration from the transport stream as three variable-length zig-zag integers (months,
 * days, nanoseconds) and renders it as a compact string such as 1y2mo3d. readVint turns each
 * encoded integer into a signed long. formatDuration splits each magnitude into units through
 * appendUnit, which emits one unit and hands back the remainder.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary4;

import com.ellefen.cassandracloud.adapter.cassandra.binary3.IntReader;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;

public class DurationCodec extends Codec {

	public static final DurationCodec INSTANCE = new DurationCodec(new IntReader());
	ByteReader reader;
	
	static final int NANOS_PER_MICRO = 1000;
	static final long NANOS_PER_MILLI = 1000000;
	static final long NANOS_PER_SECOND = 1000000000;
	static final long NANOS_PER_MINUTE = 60000000000L;
	static final long NANOS_PER_HOUR = 3600000000000L;
	static final int MONTHS_PER_YEAR = 12;
	
	protected DurationCodec(ByteReader reader){
		this.reader = reader;
	}
	
	@Override
	public String decode(AbstractTransport t) throws DriverException {

		InputBuffer data = t.stream;
		String s = "";

		int size = data.readInt();
		if( size <= 0){
			return null;
		}
		// Each of the three integers takes at least one byte, so a body shorter than 3 is reported
		// as a protocol error.
		if( size < 3){
			t.throwProtocolError();
		}
		
		long months = readVint(data);
		long days = readVint(data);
		long nanos = readVint(data);
		s = formatDuration(months, days, nanos);
		
		return s;
	}
	
	protected long readVint(InputBuffer data){

		byte firstByte = data.readByte();
		long extraBytes = 0;
		long value = 0;

		// A non-negative first byte is the whole value, zig-zag encoded: 4 gives 2 and 3 gives -2.
		if (firstByte >= 0){
			if ((firstByte & 1) == 0) {
				value = firstByte >> 1;
			} else {
				value = ~(firstByte >> 1);
			}
		} else { // negative so more than 1 byte

			// The leading one bits of the first byte count the extra bytes: 0x80 means one and
			// 0xC0 means two. Inverting the sign-extended int turns those ones into zeros after
			// the 24 high zero bits.
			int numBits = Integer.numberOfLeadingZeros( 
					~firstByte
					)
					- 24;

			long retVal = (firstByte & 0xff) & (255 >> numBits); // bits in first byte
			long val;
			for (int i = 0; i < numBits; ++i) {
				val = data.readByte() & 0xff;
				retVal = (retVal << 8) | val;
			}
			// Zig-zag decode of the assembled bits: bytes 0x80 0x90 build 144, which gives 72.
			retVal = (retVal >>> 1) ^ -(retVal & 1);

			value = retVal;

		}

		
		return value;
	}
	
	protected String formatDuration(long months, long days, long nanoseconds){
		
	      StringBuilder builder = new StringBuilder();
	      // One sign covers the whole string, and every component is then printed by magnitude.
	      // Months 14, days 0 and nanos 90000000000 give 1y2mo1m30s, and all zeros give an empty
	      // string.
	      if (months < 0 || days < 0 || nanoseconds < 0)
	          builder.append('-');
	      
	      long remainder = Math.abs(months);
	      
	      remainder = appendUnit(builder, remainder, (long) MONTHS_PER_YEAR, "y");
	      remainder = appendUnit(builder, remainder, 1L, "mo");
	      
	      remainder = Math.abs(days);
	      
	      remainder = appendUnit(builder, remainder, 1L, "d");
	      
	      remainder = Math.abs(nanoseconds);
	      
	      if (remainder != 0)
	      {
	          remainder = appendUnit(builder, remainder, NANOS_PER_HOUR, "h");
	          remainder = appendUnit(builder, remainder, NANOS_PER_MINUTE, "m");
	          remainder = appendUnit(builder, remainder, NANOS_PER_SECOND, "s");
	          remainder = appendUnit(builder, remainder, NANOS_PER_MILLI, "ms");
	          remainder = appendUnit(builder, remainder, NANOS_PER_MICRO, "us");
	          remainder = appendUnit(builder, remainder, 1L, "ns");
	      }
	      
	      return builder.toString();
	}

	protected long appendUnit(StringBuilder builder, long remainder, long unitInNanos, String unit)
    {
    	
        // A unit larger than the remainder is skipped, so a zero count is never printed for any
        // unit.
        if (remainder == 0 || remainder < unitInNanos)
            return remainder;
        
        builder.append(remainder / unitInNanos).append(unit);
        
        return remainder % unitInNanos;
    }

}
