package com.ellefen.cassandracloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** TINYINT values, held as Integers; compared as INTEGER, spilled in one byte. */
public class ByteComparator extends IntegerComparator {

    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException {
        // Values must lie in -128..127. Only the low 8 bits are kept, so 200 would read back as
        // -56.
        out.writeByte(((Number) value).intValue());
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        return Integer.valueOf(in.readByte());
    }
}
