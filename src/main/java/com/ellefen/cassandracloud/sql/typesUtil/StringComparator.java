package com.ellefen.cassandracloud.sql.typesUtil;

import com.ellefen.cassandracloud.sql.types.DataType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Character values, compared by their UTF-16 code units; a value of another class is compared
 * and written as its text.
 */
public class StringComparator extends ColumnComparator {

    public StringComparator(DataType type) {
    }

    @Override
    public int compare(Object a, Object b) {
        // Sorts by UTF-16 code unit, not code point: a supplementary character sorts below U+FFFF.
        return a.toString().compareTo(b.toString());
    }

    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException {
        writeBytes(out, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        // Always comes back as a String, even for a value written from another class.
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }
}
