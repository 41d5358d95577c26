/*
 * Compares values of mixed or non-numeric classes and spills each in Java serial form behind an
 * int length, which readBytes in the base class consumes again when reading.
 */
package com.ellefen.cassandracloud.sql.typesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;

/**
 * Values of type code 25 (BIGINT, held as Longs) and other comparable values; numbers of
 * different classes compare by value. A value is spilled in Java serial form.
 */
public class ObjectComparator extends ColumnComparator {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Object a, Object b) {
        // Only numbers of differing classes take the decimal path: Integer 1 and Double 1.0 become
        // BigDecimal 1 and 1.0, which compareTo treats as equal. Numbers of the same class, and
        // all other values, use their own compareTo.
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The object stream is closed before the size is taken, so its buffered bytes are flushed
        // into bytes and the length prefix matches what follows.
        try (ObjectOutputStream o = new ObjectOutputStream(bytes)) {
            o.writeObject(value);
        }
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        try (ObjectInputStream o = new ObjectInputStream(new ByteArrayInputStream(readBytes(in)))) {
            return o.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
