package com.ellefen.cassandracloud.sql.types;

/** BINARY, VARBINARY and LONGVARBINARY; the values are BytesValues. */
public class BinaryDataType extends DataType {

    public BinaryDataType(int typeCode, int length, int nativeType) {
        // The length is the precision, and the scale is always 0.
        super(typeCode, length, 0, nativeType);
    }
}
