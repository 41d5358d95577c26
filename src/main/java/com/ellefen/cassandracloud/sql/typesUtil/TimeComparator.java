/*
 * Orders time-of-day values with TimeValue.compareTo and spills each as two ints, seconds then
 * nanos.
 */
package com.ellefen.cassandracloud.sql.typesUtil;

import com.ellefen.cassandracloud.sql.types.TimeValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** TIME values, by the time of day. */
public class TimeComparator extends ColumnComparator {

    @Override
    public int compare(Object a, Object b) {
        return ((TimeValue) a).compareTo((TimeValue) b);
    }

    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException {
        TimeValue v = (TimeValue) value;
        out.writeInt((int) v.seconds);
        out.writeInt(v.nanos);
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so the first readInt gives the seconds and the
        // second the nanos, matching the write order.
        return new TimeValue(in.readInt(), in.readInt(), 0);
    }
}
