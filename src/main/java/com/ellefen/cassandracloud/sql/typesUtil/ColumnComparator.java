package com.ellefen.cassandracloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compares the non-null values of one column type, and writes and reads them to and from a spill
 * file: a marker byte (0 for null, 1 for a value), then the value in the type's own form.
 */
public abstract class ColumnComparator {

    public abstract int compare(Object a, Object b);

    abstract void writeValue(DataOutputStream out, Object value) throws IOException;

    abstract Object readValue(DataInputStream in) throws IOException;

    /** A run of bytes in the spill form: its length, then the bytes. */
    static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        // readFully throws EOFException when the stream ends before the stated number of bytes.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    public void write(OutputStream out, Object value) throws IOException {
        if (value == null) {
            out.write(0);
        } else {
            out.write(1);
            // DataOutputStream does not buffer, so a fresh wrapper per value loses nothing and
            // needs no flush.
            writeValue(new DataOutputStream(out), value);
        }
    }

    public Object read(InputStream in) throws IOException {
        int marker = in.read();
        // -1 means the stream has ended. Raising EOFException keeps that apart from a null, whose
        // marker is 0.
        if (marker < 0) {
            throw new EOFException();
        }
        // Any nonzero marker is read as a value. DataInputStream does not read ahead, so the next
        // record stays in place.
        return marker == 0 ? null : readValue(new DataInputStream(in));
    }
}
