package com.ellefen.cassandracloud.sql.rowio;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.types.BytesValue;
import com.ellefen.cassandracloud.sql.types.DateValue;
import com.ellefen.cassandracloud.sql.types.TimeValue;
import com.ellefen.cassandracloud.sql.types.TimestampValue;

/**
 * Writes the wire form of a request or reply into a byte array, which grows as needed: big-endian
 * integers, strings as an int byte count (-1 for null) and UTF-8 bytes, values as a tag byte and
 * their data. A DATE travels as the seconds of its midnight in UTC, so a reader in another time
 * zone reads the same day.
 */
public class RowWriter
{
    private byte[] buffer;

    private int position;

    private final GregorianCalendar calendar;

    public RowWriter(byte[] buffer, GregorianCalendar calendar)
    {
        this.buffer   = buffer;
        this.calendar = calendar;
    }

    /**
     * The array written into: the same as given unless it had to grow.
     */
    public byte[] getBuffer()
    {
        return buffer;
    }

    public int getPosition()
    {
        return position;
    }

    private void ensure(int count)
    {
        if (position + count > buffer.length)
        {
            // Growing by at least double keeps many small writes cheap, and the max covers a
            // single larger write. For example, 4096 bytes at position 4090 with ensure(10) grows
            // to 8192. An empty array grows to just the size needed.
            byte[] grown = new byte[Math.max(position + count, buffer.length * 2)];

            // Only the bytes written so far are carried over.
            System.arraycopy(buffer, 0, grown, 0, position);

            buffer = grown;
        }
    }

    public void writeByte(int value)
    {
        ensure(1);

        buffer[position++] = (byte) value;
    }

    public void writeInt(int value)
    {
        ensure(4);
        // Runs after ensure, since setInt writes without checking for room.
        setInt(position, value);

        position += 4;
    }

    /**
     * Overwrites the int at a position already written, such as a frame length.
     */
    public void setInt(int at, int value)
    {
        // Never grows the array, so at + 3 must already lie within it.
        buffer[at]     = (byte) (value >>> 24);
        buffer[at + 1] = (byte) (value >>> 16);
        buffer[at + 2] = (byte) (value >>> 8);
        buffer[at + 3] = (byte) value;
    }

    public void writeLong(long value)
    {
        // High half first, the order RowReader.readLong expects.
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    public void writeBytes(byte[] bytes)
    {
        writeInt(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buffer, position, bytes.length);

        position += bytes.length;
    }

    public void writeString(String value)
    {
        if (value == null)
        {
            // An empty string writes length 0, so null and empty stay distinct.
            writeInt(-1);
        }
        else
        {
            writeBytes(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Tags: 0 null, 1 int, 2 long, 3 double, 4 decimal, 5 string, 6 boolean, 7 bytes, 8 date, 9
     * time, 10 timestamp.
     */
    public void writeValue(Object value)
    {
        if (value == null)
        {
            writeByte(0);
        }
        else if (value instanceof Integer)
        {
            writeByte(1);
            writeInt((Integer) value);
        }
        else if (value instanceof Long)
        {
            writeByte(2);
            writeLong((Long) value);
        }
        else if (value instanceof Double)
        {
            writeByte(3);
            writeLong(Double.doubleToLongBits((Double) value));
        }
        else if (value instanceof BigDecimal)
        {
            writeByte(4);
            // Sent as text so the scale survives: 1.50 reads back as 1.50, not 1.5.
            writeString(value.toString());
        }
        else if (value instanceof String)
        {
            writeByte(5);
            writeString((String) value);
        }
        else if (value instanceof Boolean)
        {
            writeByte(6);
            writeByte((Boolean) value ? 1 : 0);
        }
        else if (value instanceof BytesValue || value instanceof byte[])
        {
            writeByte(7);
            // A bare byte[] is written the same way and reads back as a BytesValue.
            writeBytes(value instanceof byte[] ? (byte[]) value : ((BytesValue) value).getBytes());
        }
        else if (value instanceof DateValue)
        {
            long seconds = ((DateValue) value).seconds;

            writeByte(8);
            // The offset is taken at the local value's instant. For example, in UTC+2, 79200 plus
            // 7200 gives 86400, the UTC midnight of the same day.
            writeLong(seconds + calendar.getTimeZone().getOffset(seconds * 1000L) / 1000);
        }
        else if (value instanceof TimeValue)
        {
            writeByte(9);
            // Two ints, seconds then nanos, which RowReader reads in that order.
            writeInt((int) ((TimeValue) value).seconds);
            writeInt(((TimeValue) value).nanos);
        }
        else if (value instanceof TimestampValue)
        {
            writeByte(10);
            writeLong(((TimestampValue) value).seconds);
            writeInt(((TimestampValue) value).nanos);
        }
        else
        {
            // Any other class, Float or Short included, has no tag.
            throw ErrorCheck.error(9520);
        }
    }

    /**
     * A row: its width, then its values.
     */
    public void writeRow(Object[] row)
    {
        writeInt(row.length);

        for (Object value : row)
        {
            writeValue(value);
        }
    }
}
