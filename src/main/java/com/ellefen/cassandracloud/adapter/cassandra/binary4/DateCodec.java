/*
 * Decodes date values sent as a 4-byte unsigned day count into DateValue seconds at local
 * midnight, or into a quoted 'yyyy-mm-dd' literal. Every path subtracts 2^31 from the raw count to
 * get days from 1970-01-01, sets that instant on a proleptic Gregorian UTC calendar, and reads
 * year, month and day from it. The decode methods copy those fields into the default-zone
 * calendar, so the result is local midnight of the same calendar date. Both calendars are instance
 * state shared through INSTANCE, which is why the methods that use them are synchronized.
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
import com.ellefen.cassandracloud.sql.types.DateValue;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateCodec extends Codec {

	// Used as the Gregorian change date so that the calendar is purely Gregorian
	static final Date MIN_DATE = new Date(Long.MIN_VALUE);

	public static DateCodec INSTANCE = new DateCodec(new IntReader());

	/**
	 * Days times this times 1000 gives the epoch millisecond of UTC midnight.
	 */
	private final static long SECONDS_PER_DAY = 86400L; // 24 * 60 * 60

	private final GregorianCalendar utcCalendar;
	private final Calendar localCalendar;
	ByteReader reader;
	
	
	protected DateCodec(ByteReader reader){
		this.reader = reader;
		utcCalendar = new GregorianCalendar();
		utcCalendar.setGregorianChange(MIN_DATE);
		utcCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		localCalendar = Calendar.getInstance();
	}
	
	@Override
	public synchronized DateValue decode(AbstractTransport t) throws DriverException{
		InputBuffer data = t.stream;
		DateValue ret = null;

		int size = data.readInt();

		if( size <= 0){
			return null;
		}

		if( size != 4){
			t.throwProtocolError();
		}
   
		// The unsigned count is centered on 2^31. Raw 2147483648 gives day 0 (1970-01-01),
		// 2147483649 gives day 1, and 2147483647 gives day -1 (1969-12-31).
		long date = (
			(
				(long) data.readInt() & 0xFFFFFFFFL
			)
				-
			2147483648L
	    );
		
		utcCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		utcCalendar.setTimeInMillis( date * SECONDS_PER_DAY * 1000L);
		
		// Clearing first leaves hour, minute, second and millisecond unset, so the local calendar
		// resolves to midnight of the copied date.
		localCalendar.clear();
		localCalendar.set(Calendar.YEAR, utcCalendar.get(Calendar.YEAR));
		localCalendar.set(Calendar.MONTH, utcCalendar.get(Calendar.MONTH));
		localCalendar.set(Calendar.DATE, utcCalendar.get(Calendar.DATE));
		
		ret = new DateValue( localCalendar.getTimeInMillis() / 1000L);
		
		return ret;
	}

	@Override
	public synchronized DateValue decode(ProtocolHandler protocolHandler) throws DriverException {

		byte[] buffer = protocolHandler.getBytes();
		int len = buffer.length;
		final int startIndex = protocolHandler.getIndex();
		final int sizeDataLength = reader.prefixSize();
		int index = startIndex;

		if (len < index + sizeDataLength) {
			throw CassandraErrorFactory.createProtocolError();
		}

		// Unlike the stream path, a negative length here is not read as null: any size other than
		// 4 raises a protocol error.
		int size = reader.readLength(buffer, index);
		index += sizeDataLength;
		if (4 != size || len < index + size) {
			throw CassandraErrorFactory.createProtocolError();
		}

		// Big-endian assembly. The first byte is sign-extended, but the 0xFFFFFFFF mask below
		// discards that and leaves the unsigned count.
		long days = (long) buffer[index++] << 24 | (long) (buffer[index++] & 0xff) << 16
				| (long) (buffer[index++] & 0xff) << 8 | (long) (buffer[index++] & 0xff);

		protocolHandler.setIndex(index);

		days = (
			(
				days & 0xFFFFFFFFL
			)
				-
			2147483648L
	    );
		
		utcCalendar.setTimeInMillis( days * SECONDS_PER_DAY * 1000L);
		
		localCalendar.clear();
		localCalendar.set(Calendar.YEAR, utcCalendar.get(Calendar.YEAR));
		localCalendar.set(Calendar.MONTH, utcCalendar.get(Calendar.MONTH));
		localCalendar.set(Calendar.DATE, utcCalendar.get(Calendar.DATE));
		
		return new DateValue( localCalendar.getTimeInMillis() / 1000L);
	}

	@Override
	public boolean valuesEqual(Object x, Object y) {
		return ((DateValue) x).equals(y);
	}

	@Override
	public synchronized void appendTo(AbstractTransport t, StringBuilder sb) {

		InputBuffer data = t.stream;
		int size = data.readInt();

		if (size <= 0) {
			sb.append("null");
			return;
		}

		if (size != 4) {
			t.throwProtocolError();
		}
		
		long date = (
			(
				(long) data.readInt() & 0xFFFFFFFFL
			)
				-
			2147483648L
	    );
		
		// For example, raw 2147483679 gives day 31, so the literal is '1970-02-01'.
		utcCalendar.setTimeInMillis( date * SECONDS_PER_DAY * 1000L);
		
		// Years before 1 are counted back from 1 BC, which is year 0.
		int year = utcCalendar.get(Calendar.ERA) == GregorianCalendar.BC ? 1 - utcCalendar.get(Calendar.YEAR) : utcCalendar.get(Calendar.YEAR);
		int month = utcCalendar.get(Calendar.MONTH) + 1;
		int day = utcCalendar.get(Calendar.DATE);

		// The year has at least four digits, so year 5 gives '0005 and year -5 gives '-0005.
		sb.append('\'').append(year < 0 ? "-" : "").append(String.format("%04d", Math.abs(year))).append(month < 10 ? "-0" : "-").append(month).append(day < 10 ? "-0" : "-").append(day).append('\'');
	}
	
}
