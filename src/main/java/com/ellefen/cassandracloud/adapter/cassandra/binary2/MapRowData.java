/*
 * Decodes a map column whose blob holds count pairs of key then value, each with its own two-byte
 * length. Either codec may be absent; that side is skipped without decoding, and its read index is
 * pinned at Integer.MAX_VALUE so getValue serves only the other side. After execute, convert looks
 * up a value by key.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ColumnDescriptor;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.ProtocolSession;

public class MapRowData extends AbstractResultBuffer {


    Object[] keys = EMPTY_ARGS;
    Object[] values = EMPTY_ARGS;

    Codec keyCodec;
    Codec valueCodec;
    int keyIndex, valueIndex;

    public MapRowData(ProtocolSession session, ColumnDescriptor keyElement, ColumnDescriptor valueElement) {
        super(session);
        if (null != keyElement) {
            keyCodec = keyElement.getDataType();
        }
        if (null != valueElement) {
            valueCodec = valueElement.getDataType();
        }
    }

    @Override
    public int execute(InputBuffer stream, ColumnDescriptor element, boolean lazy) throws DriverException {
        write(stream);

        if (bytes == null) {
            return 0;
        }

        valueIndex = 0;
        keyIndex = 0;

        if (0 != length) {
            if (null != keyCodec) {
                if (keys.length < length) {
                    keys = new Object[length];
                }

                if (null != valueCodec) {
                    if (values.length < length) {
                        values = new Object[length];
                    }

                    for (int i = 0; i < length; i++) {
                        keys[i] = keyCodec.decode(this);
                        values[i] = valueCodec.decode(this);
                    }
                } else {
                    // With no value codec, valueIndex at MAX_VALUE makes getValue return keys
                    // only.
                    valueIndex = Integer.MAX_VALUE;
                    for (int i = 0; i < length; i++) {
                        keys[i] = keyCodec.decode(this);
                        // The value bytes must still be skipped so the next key decode starts at
                        // the right place.
                        skipElement(this);
                    }
                }
            } else {
                // Same idea in reverse: keys are skipped and getValue returns values only.
                keyIndex = Integer.MAX_VALUE;
                if (values.length < length) {
                    values = new Object[length];
                }

                for (int i = 0; i < length; i++) {
                    skipElement(this);
                    values[i] = valueCodec.decode(this);
                }
            }
        }
        return length;
    }

    @Override
    public Object getValue() {
        // With both codecs the reads alternate key[0], value[0], key[1], value[1], because each
        // read leaves keyIndex equal to or one ahead of valueIndex.
        if (keyIndex <= valueIndex) {
            return keys[keyIndex++];
        }
        return values[valueIndex++];
    }

    @Override
    public Object convert(Object key) {
        // Linear scan using the key codec's equality; returns null when no key matches.
        for (int i = 0; i < length; i++) {
            if (keyCodec.valuesEqual(key, keys[i])) {
                return values[i];
            }
        }
        return null;
    }

    private final void skipElement(ProtocolHandler handler) throws DriverException {
        int length = bytes.length;
        // The two length bytes must lie inside the array before they are read.
        if (length < position + 2) {
        	throw CassandraErrorFactory.createProtocolError();
        }
        int size =  0;
        // Example: at position 10 with bytes 0x00 0x04, position ends at 16.
        size = (bytes[position++] & 0xff) << 8 | (bytes[position++] & 0xff);        
        position += size;
        if (length < position) {
        	throw CassandraErrorFactory.createProtocolError();
        }
    }
}
