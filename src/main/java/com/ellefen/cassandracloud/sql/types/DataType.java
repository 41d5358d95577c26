/*
 * Describes an engine SQL type by its code, a precision clamped to the int range, a scale and an
 * adapter type code; subclasses override the display size, radix, range check and string flag.
 * compare and convert work together: compare passes operands of differing kinds through convert
 * with this type first. convert sends numeric targets through convertNumber, which asks checkRange
 * before narrowing. Failures surface as ErrorCheck errors 5506, 5509 and 5510.
 */
package com.ellefen.cassandracloud.sql.types;

import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.DateTimeUtil;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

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

    /**
     * Same-package code such as TypeFactory builds plain instances. The long precision is clamped,
     * so 4294967296 becomes 2147483647.
     */
    protected DataType(int typeCode, long precision, int scale, int nativeType) {
        this.typeCode = typeCode;
        this.precision = (int) Math.min(precision, Integer.MAX_VALUE);
        this.scale = scale;
        this.nativeType = nativeType;
    }

    /**
     * Only the three engine-specific codes are rewritten; any other code passes through unchanged.
     */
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
        // JDBCType.valueOf throws IllegalArgumentException for a code it does not know, so such
        // types are named OTHER; code 25 is mapped first and shows as BIGINT.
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

    /**
     * Subclasses override this; here the width equals the precision, so DEFAULT reports
     * Integer.MAX_VALUE.
     */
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

    /**
     * Only BLOB and CLOB count; LONGVARCHAR and LONGVARBINARY do not.
     */
    public boolean isLob() {
        return typeCode == Types.BLOB || typeCode == Types.CLOB;
    }

    public boolean isString() {
        return false;
    }

    /**
     * True when values of this type reach the adapter as they are, without conversion to the
     * type of the column they are compared with: the type of NULL and of untyped values.
     */
    public boolean isPassThrough() {
        return typeCode == Types.NULL || typeCode == Types.OTHER;
    }

    /** -1 when the value is below the range of this type, 1 when above, else 0. */
    public int checkRange(Object value) {
        // The base type accepts everything; NumericDataType supplies real bounds, and
        // convertNumber throws 5510 on any nonzero answer.
        return 0;
    }

    /**
     * Compares two values of this type (or values that convert to it): nulls first, numbers by
     * value, others by their natural order, or by their text when their kinds still differ.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Object a, Object b) {
        // Two nulls are equal and a single null sorts first, so compare(null, 1) is -1.
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            // Integer and Long meet as longs, so 3 and 3L compare equal without going through
            // double.
            if ((a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long)) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            // A BigDecimal on either side pulls both sides into BigDecimal through decimal(),
            // keeping values exact that a double would round.
            if (a instanceof BigDecimal || b instanceof BigDecimal) {
                return decimal(a).compareTo(decimal(b));
            }
            // Remaining mixes, such as Double with Integer or a Short with an Integer, compare as
            // doubles.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Values of different classes are converted to this type first; date, time and timestamp
        // values skip this and compare by instant. Under INTEGER, 5 against "7" becomes 5 against
        // 7. A value that will not convert throws the convert error.
        if (a.getClass() != b.getClass() && !(a instanceof DateTimeValue && b instanceof DateTimeValue)) {
            b = convert(null, b, null);
            a = convert(null, a, null);
        }
        // Values of the same class, or a date-time value on the left, use compareTo. Otherwise, as
        // when convert leaves values unchanged, their text forms decide. Under DEFAULT, 5 against
        // "10" becomes "5" against "10": a positive result, in text order rather than numeric
        // order.
        return a.getClass() == b.getClass() || a instanceof DateTimeValue
                ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /**
     * A Double or Float goes through BigDecimal.valueOf(double), which uses the shortest decimal
     * text, so a Double 0.1 becomes exactly 0.1; any other number goes through longValue.
     */
    static BigDecimal decimal(Object n) {
        return n instanceof BigDecimal ? (BigDecimal) n
                : n instanceof Double || n instanceof Float ? BigDecimal.valueOf(((Number) n).doubleValue())
                : BigDecimal.valueOf(((Number) n).longValue());
    }

    /**
     * Converts a value (of type from, which may be null when unknown) to a value of this type:
     * 5509 for text that does not read as one, 5510 for a number out of range, 5506 when the
     * kinds do not convert.
     */
    public Object convert(EngineSession session, Object value, DataType from) {
        // Null converts to null for every target, before any kind check.
        if (value == null) {
            return null;
        }
        try {
            switch (typeCode) {
            // Every value becomes its text: a BytesValue as hex, a date-time value as its own
            // toString.
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return value.toString();
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case 25:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return convertNumber(value);
            case Types.BOOLEAN:
                if (value instanceof Boolean) {
                    return value;
                }
                // Only true or false are accepted, in any case and with surrounding blanks; any
                // other text, or a number, falls to 5506, not 5509.
                if (value instanceof String && (((String) value).trim().equalsIgnoreCase("true")
                        || ((String) value).trim().equalsIgnoreCase("false"))) {
                    return Boolean.valueOf(((String) value).trim());
                }
                break;
            case 60:
            case 61:
            case Types.LONGVARBINARY:
                if (value instanceof BytesValue) {
                    return value;
                }
                if (value instanceof String) {
                    // Text is read as hex, two digits per byte, so "0aff" gives 0x0a and 0xff. A
                    // bad digit throws NumberFormatException, caught as 5509; an odd length parses
                    // its pairs and then falls to 5506.
                    String hex = ((String) value).trim();
                    byte[] bytes = new byte[hex.length() / 2];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    }
                    if (hex.length() % 2 == 0) {
                        return new BytesValue(bytes, false);
                    }
                }
                break;
            case Types.DATE:
                if (value instanceof DateValue) {
                    return value;
                }
                // java.sql.Date.valueOf wants yyyy-[m]m-[d]d and throws IllegalArgumentException
                // otherwise, giving 5509; a timestamp is passed on as its millisecond instant.
                if (value instanceof TimestampValue || value instanceof String) {
                    return DateTimeUtil.toDateValue(value instanceof String ? java.sql.Date.valueOf(((String) value).trim())
                            : new java.util.Date(((DateTimeValue) value).getTime()), Calendar.getInstance());
                }
                break;
            case Types.TIME:
                if (value instanceof TimeValue) {
                    return value;
                }
                // The hour, minute and second are read in the default zone, so 13:05:07 gives
                // 13*3600+5*60+7 = 47107 seconds. A timestamp keeps its nanoseconds; text gets
                // none.
                if (value instanceof String || value instanceof TimestampValue) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(value instanceof String ? Time.valueOf(((String) value).trim())
                            : new java.util.Date(((DateTimeValue) value).getTime()));
                    return new TimeValue(cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60
                            + cal.get(Calendar.SECOND), value instanceof String ? 0 : ((DateTimeValue) value).nanos, 0);
                }
                break;
            case Types.TIMESTAMP:
                if (value instanceof TimestampValue) {
                    return value;
                }
                // A date's seconds carry over with zero nanoseconds.
                if (value instanceof DateValue) {
                    return new TimestampValue(((DateValue) value).seconds, 0);
                }
                if (value instanceof String) {
                    // floorDiv keeps instants before 1970 right: -1500 ms gives -2 seconds plus
                    // the 500000000 nanos from getNanos, where plain division would give -1
                    // second.
                    Timestamp ts = Timestamp.valueOf(((String) value).trim());
                    return new TimestampValue(Math.floorDiv(ts.getTime(), 1000L), ts.getNanos());
                }
                break;
            // Other codes, such as NULL, OTHER, BLOB or CLOB, take the value as it is.
            default:
                return value;
            }
        } catch (IllegalArgumentException e) {
            // Parse failures of any branch, including NumberFormatException from convertNumber,
            // become 5509 with the value as argument.
            throw ErrorCheck.errorWithArgs(5509, new Object[]{value});
        }
        // Reached by every break: the kinds do not convert.
        throw ErrorCheck.error(5506);
    }

    private Object convertNumber(Object value) {
        Object n = value;
        // Text is trimmed and parsed as BigDecimal, so " 12.50 " reads as 12.50; any other
        // non-number, Boolean included, is 5506.
        if (value instanceof String) {
            n = new BigDecimal(((String) value).trim());
        } else if (value instanceof Boolean || !(value instanceof Number)) {
            throw ErrorCheck.error(5506);
        }
        // Range is checked on the value before narrowing, so 300 for TINYINT fails with 5510
        // instead of wrapping.
        if (checkRange(n) != 0) {
            throw ErrorCheck.error(5510);
        }
        Number num = (Number) n;
        // The value is narrowed to the target's Java type: TINYINT, SMALLINT and INTEGER all give
        // an Integer, and intValue truncates, so "12.9" for INTEGER gives 12.
        switch (typeCode) {
        case 25:
            return num.longValue();
        case Types.NUMERIC:
        case Types.DECIMAL:
            return decimal(num);
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            return num.doubleValue();
        default:
            return num.intValue();
        }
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
