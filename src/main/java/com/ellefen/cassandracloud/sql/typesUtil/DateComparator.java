/*
 * Orders date and timestamp values with DateTimeValue.compareTo and spills each as a kind byte,
 * the seconds as a long and the nanos as an int, so reading can rebuild the subclass that was
 * written.
 */
package com.ellefen.cassandracloud.sql.typesUtil;

import com.ellefen.cassandracloud.sql.types.DateTimeValue;
import com.ellefen.cassandracloud.sql.types.DateValue;
import com.ellefen.cassandracloud.sql.types.TimestampValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** DATE and TIMESTAMP values, by their instant; the kind is kept through a spill. */
public class DateComparator extends ColumnComparator {

    @Override
    public int compare(Object a, Object b) {
        return ((DateTimeValue) a).compareTo((DateTimeValue) b);
    }

    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException {
        DateTimeValue v = (DateTimeValue) value;
        // DateValue is tested first, and any value that is neither subclass is tagged 'V'.
        out.writeByte(v instanceof DateValue ? 'D' : v instanceof TimestampValue ? 'T' : 'V');
        out.writeLong(v.seconds);
        out.writeInt(v.nanos);
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        int kind = in.readByte();
        long seconds = in.readLong();
        int nanos = in.readInt();
        // The nanos are read for every kind so the stream stays aligned, but only the 'T' kind
        // passes them to its constructor.
        return kind == 'D' ? new DateValue(seconds)
                : kind == 'T' ? new TimestampValue(seconds, nanos) : new DateTimeValue(seconds);
    }
}
