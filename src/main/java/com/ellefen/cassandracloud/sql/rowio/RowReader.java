/*
 * Decodes values from a window of a byte array, moving one cursor forward through advance, which
 * refuses to step past the limit. Integers are big-endian, and a string is a length followed by
 * UTF-8 bytes, with -1 meaning null. Each value in a row is a one-byte tag followed by its
 * payload, and the calendar's time zone shifts date values.
 */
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
 * Reads what RowWriter writes from a part of a byte array; reading past its end raises 9516.
 */
public class RowReader
{
    private final byte[] buffer;

    private int position;

    private final int limit;

    private final GregorianCalendar calendar;

    public RowReader(byte[] buffer, int offset, int length, GregorianCalendar calendar)
    {
        this.buffer   = buffer;
        this.position = offset;
        // limit is an absolute index into the array, offset plus length, and getLimit returns it
        // in those terms.
        this.limit    = offset + length;
        this.calendar = calendar;
    }

    public int getPosition()
    {
        return position;
    }

    public int getLimit()
    {
        return limit;
    }

    private int advance(int count)
    {
        // Returns the position where the step began, so callers index from it; a negative count,
        // or one running past limit, throws 9516 and leaves position unchanged.
        if (count < 0 || position + count > limit)
        {
            throw ErrorCheck.error(9516);
        }

        position += count;

        return position - count;
    }

    public int readByte()
    {
        return buffer[advance(1)];
    }

    public int readInt()
    {
        int at = advance(4);

        // Big-endian: the top byte keeps its sign and the other three are masked. Example: bytes
        // 00 00 01 2C give 300.
        return (buffer[at] << 24) | ((buffer[at + 1] & 0xFF) << 16) | ((buffer[at + 2] & 0xFF) << 8)
               | (buffer[at + 3] & 0xFF);
    }

    public long readLong()
    {
        // The high half is read first, by left-to-right evaluation, and the mask stops the low
        // half's sign from spreading: halves 1 and -1 give 0x1FFFFFFFF.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    /**
     * A count of items that follow, each taking at least one byte, so a count larger than the
     * bytes left is malformed.
     */
    public int readCount()
    {
        int count = readInt();

        // Example: with 10 bytes left, a count of 11 is rejected.
        if (count < 0 || count > limit - position)
        {
            throw ErrorCheck.error(9516);
        }

        return count;
    }

    public byte[] readBytes()
    {
        int length = readInt();
        int at = advance(length);
        byte[] bytes = new byte[length];

        System.arraycopy(buffer, at, bytes, 0, length);

        return bytes;
    }

    public String readString()
    {
        int length = readInt();

        // -1 gives null and consumes no string bytes; any other negative length fails in advance.
        if (length == -1)
        {
            return null;
        }

        return new String(buffer, advance(length), length, StandardCharsets.UTF_8);
    }

    public Object readValue()
    {
        int tag = readByte();

        switch (tag)
        {
            case 0 :
                return null;

            case 1 :
                return readInt();

            case 2 :
                return readLong();

            case 3 :
                return Double.longBitsToDouble(readLong());

            case 4 :
                return new BigDecimal(readString());

            case 5 :
                return readString();

            case 6 :
                return readByte() != 0;

            case 7 :
                return new BytesValue(readBytes(), false);

            case 8 :
            {
                long seconds = readLong();

                // The seconds are shifted by the calendar zone's offset at that instant: with a
                // one-hour offset, 3600 becomes 0.
                return new DateValue(seconds - calendar.getTimeZone().getOffset(seconds * 1000L) / 1000);
            }
            case 9 :
                return new TimeValue(readInt(), readInt(), 0);

            case 10 :
                return new TimestampValue(readLong(), readInt());

            default :
                throw ErrorCheck.errorWithArg(9270, "value tag " + tag);
        }
    }

    public Object[] readRow()
    {
        // The element count goes through readCount, so an empty row reads as a zero-length array.
        Object[] row = new Object[readCount()];

        for (int i = 0; i < row.length; i++)
        {
            row[i] = readValue();
        }

        return row;
    }
}
