/*
 * Compares any Number as a double and spills it as eight bytes, so every value reads back as a
 * Double, whatever class was written.
 */
package com.ellefen.cassandracloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** REAL and DOUBLE values, held as Doubles. */
public class DoubleComparator extends ColumnComparator {

    @Override
    public int compare(Object a, Object b) {
        // Double.compare puts -0.0 before 0.0 and NaN after every other value.
        return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }

    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException {
        out.writeDouble(((Number) value).doubleValue());
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        return Double.valueOf(in.readDouble());
    }
}
