/*
 * Marks the character types as strings; the length given becomes the precision, and the scale is
 * always zero.
 */
package com.ellefen.cassandracloud.sql.types;

/** CHAR, VARCHAR and LONGVARCHAR. */
public class CharDataType extends DataType {

    public CharDataType(TypeFactory factory, int typeCode, int length, int nativeType) {
        super(typeCode, length, 0, nativeType);
    }

    @Override
    public boolean isString() {
        return true;
    }
}
