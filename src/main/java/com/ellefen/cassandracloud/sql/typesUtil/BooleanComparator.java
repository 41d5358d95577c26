/*
 * Compares boolean column values and spills each as a single byte after the base class's null
 * marker.
 */
package com.ellefen.cassandracloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** BOOLEAN values: false sorts before true. */
public class BooleanComparator extends ColumnComparator {

    @Override
    public int compare(Object a, Object b) {
        return Boolean.compare((Boolean) a, (Boolean) b);
    }

    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException {
        // writeBoolean emits 1 for true and 0 for false; readBoolean turns any non-zero byte back
        // into true.
        out.writeBoolean((Boolean) value);
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        return Boolean.valueOf(in.readBoolean());
    }
}
