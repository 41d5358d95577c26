/*
 * Builds the engine's default DataType for a code on first request and caches it in a map behind
 * one shared instance, so later calls for that code get the same object. Codes follow DataType's
 * engine numbering: BIGINT must be asked for as 25, and binary as 60 or 61.
 */
package com.ellefen.cassandracloud.sql.types;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/** Gives the engine's default type for each type code, made once and shared. */
public class TypeFactory {

    private static final TypeFactory instance = new TypeFactory();

    private final Map<Integer, DataType> types = new HashMap<>();

    public static TypeFactory getInstance() {
        return instance;
    }

    /**
     * Synchronized because the map is filled lazily, so two threads asking for the same code
     * cannot store two different instances.
     */
    public synchronized DataType get(int typeCode) {
        DataType type = types.get(typeCode);
        if (type == null) {
            type = create(typeCode);
            types.put(typeCode, type);
        }
        return type;
    }

    private DataType create(int typeCode) {
        switch (typeCode) {
        case Types.NULL:
            return new DataType(typeCode, 0, 0, 0);
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return new CharDataType(this, typeCode, Integer.MAX_VALUE, 0);
        case Types.TINYINT:
            return new NumericDataType(typeCode, 3, 0, 0);
        case Types.SMALLINT:
            return new NumericDataType(typeCode, 5, 0, 0);
        case Types.INTEGER:
            return new NumericDataType(typeCode, 10, 0, 0);
        case 25:
            return new NumericDataType(typeCode, 19, 0, 0);
        case Types.REAL:
            return new NumericDataType(typeCode, 7, 0, 0);
        case Types.FLOAT:
        case Types.DOUBLE:
            return new NumericDataType(typeCode, 15, 0, 0);
        case Types.NUMERIC:
        case Types.DECIMAL:
            return new NumericDataType(typeCode, 38, 0, 0);
        case Types.BOOLEAN:
            return new BooleanDataType(0);
        case 60:
        case 61:
        case Types.LONGVARBINARY:
            return new BinaryDataType(typeCode, Integer.MAX_VALUE, 0);
        case Types.DATE:
            return new DateTimeDataType(typeCode, 10, 0, 0);
        case Types.TIME:
            return new DateTimeDataType(typeCode, 8, 0, 0);
        case Types.TIMESTAMP:
            // Nineteen characters, a point and nine fraction digits make the precision 29.
            return new DateTimeDataType(typeCode, 29, 9, 0);
        default:
            // Any other code, java.sql.Types.BIGINT among them, is error 9520; nothing is cached,
            // so the error repeats on each call.
            throw ErrorCheck.error(9520);
        }
    }
}
