package com.ellefen.cassandracloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** TINYINT values, held as Integers. */
public class ByteComparator extends ColumnComparator {

    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(((Number) a).intValue(), ((Number) b).intValue());
    }

    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException {
        out.writeByte(((Number) value).intValue());
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        return Integer.valueOf(in.readByte());
    }
}
