package com.ellefen.cassandracloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** SMALLINT values, held as Integers; compared as INTEGER, spilled in two bytes. */
public class ShortComparator extends IntegerComparator {

    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException {
        // Values must lie in -32768..32767. writeShort keeps 16 bits, so 40000 would read back as
        // -25536.
        out.writeShort(((Number) value).intValue());
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        return Integer.valueOf(in.readShort());
    }
}
