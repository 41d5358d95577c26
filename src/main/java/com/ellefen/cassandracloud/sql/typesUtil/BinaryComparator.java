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
        byte[] bytes = ((BytesValue) value).getBytes();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new BytesValue(bytes, false);
    }
}
