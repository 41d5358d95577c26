package com.ellefen.cassandracloud.sql.types;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * An SQL data type of the engine: the type of a column, a parameter or an expression.
 * The type code is the JDBC code, except BIGINT = 25, BINARY = 60 and VARBINARY = 61.
 */
public class DataType {

    /** The type that values of unknown type are compared and shown as. */
    public static final DataType DEFAULT = new CharDataType(null, Types.VARCHAR, Integer.MAX_VALUE, 0);

    public final int typeCode;
    public final int precision;
    public final int scale;
    /** The adapter's own type code, 0 for the engine's types. */
    public final int nativeType;

    protected DataType(int typeCode, long precision, int scale, int nativeType) {
        this.typeCode = typeCode;
        this.precision = (int) Math.min(precision, Integer.MAX_VALUE);
        this.scale = scale;
        this.nativeType = nativeType;
    }

    public int getJdbcType() {
        switch (typeCode) {
        case 25:
            return Types.BIGINT;
        case 60:
            return Types.BINARY;
        case 61:
            return Types.VARBINARY;
        default:
            return typeCode;
        }
    }

    public String getTypeName() {
        try {
            return JDBCType.valueOf(getJdbcType()).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public int getDisplaySize() {
        return precision;
    }

    public int getRadix() {
        return 0;
    }

    public String getCollation() {
        return null;
    }

    public int getUserTypeId() {
        return 0;
    }

    public boolean hasIdentity() {
        return false;
    }

    public Identity getIdentity() {
        return null;
    }

    public boolean isLob() {
        return typeCode == Types.BLOB || typeCode == Types.CLOB;
    }

    public boolean isString() {
        return false;
    }

    /** -1 when the value is below the range of this type, 1 when above, else 0. */
    public int checkRange(Object value) {
        return 0;
    }

    @Override
    public String toString() {
        return getTypeName();
    }

    /** An identity (generated) column's settings. */
    public static class Identity {
        private final boolean generated;

        public Identity(boolean generated) {
            this.generated = generated;
        }

        public boolean isGenerated() {
            return generated;
        }
    }
}
