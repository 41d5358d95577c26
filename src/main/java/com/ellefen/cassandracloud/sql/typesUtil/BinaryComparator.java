/*
 * Orders binary column values with BytesValue.compareTo and spills each as a length-prefixed byte
 * run through the shared ColumnComparator helpers.
 */
package com.ellefen.cassandracloud.sql.typesUtil;

import com.ellefen.cassandracloud.sql.types.BytesValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Binary values (BytesValue), ordered by unsigned bytes. */
public class BinaryComparator extends ColumnComparator {

    @Override
    public int compare(Object a, Object b) {
        return ((BytesValue) a).compareTo((BytesValue) b);
    }

    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException {
        writeBytes(out, ((BytesValue) value).getBytes());
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        // readBytes reads the four-byte length and then exactly that many bytes, the reverse of
        // writeBytes above.
        return new BytesValue(readBytes(in), false);
    }
}
