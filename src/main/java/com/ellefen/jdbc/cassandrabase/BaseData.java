package com.ellefen.jdbc.cassandrabase;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HexFormat;

/**
 * Holds one value (a parameter or a column of the current row) as a Java object and converts it
 * to what a JDBC getter asks for; a value that does not convert raises 6206.
 */
public class BaseData {
	protected Object value;

	public BaseData() {
	}

	public BaseData(Object value) {
		this.value = value;
	}

	public boolean isNull() {
		return value == null;
	}

	/**
	 * The kind of date/time value held: 10 Date, 11 Timestamp, 12 Time, 13 BaseTimestamp; 0 for
	 * anything else (BaseCharacterData: 18).
	 */
	public int getDataType() {
		if (value instanceof Timestamp)
			return 11;
		if (value instanceof Time)
			return 12;
		if (value instanceof Date)
			return 10;
		if (value instanceof BaseTimestamp)
			return 13;
		return 0;
	}

	/**
	 * The value as held; the holders keep the Java class of their JDBC type, so type (-1) asks for
	 * no conversion.
	 */
	public Object getObject(int type, ExceptionFactory ex) throws SQLException {
		// The type argument is not used.
		return value;
	}

	public String getString(int max, ExceptionFactory ex) throws SQLException {
		if (value == null)
			return null;
		String text;
		if (value instanceof byte[]) {
			// Bytes show as lowercase hex: {0x0A, 0xFF} gives "0aff".
			text = HexFormat.of().formatHex((byte[]) value);
		} else if (value instanceof BigDecimal) {
			// Avoids exponent form: 1E+3 gives "1000".
			text = ((BigDecimal) value).toPlainString();
		} else
			text = value.toString();
		// Cut to at most max characters.
		return (text.length() > max) ? text.substring(0, max) : text;
	}

	public boolean getBoolean(ExceptionFactory ex) throws SQLException {
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return getBigDecimal(ex).signum() != 0;
		if (value instanceof String) {
			String s = ((String) value).trim();
			// Trimmed text is compared; "TRUE" and " 1 " are true.
			if (s.equalsIgnoreCase("true") || s.equals("1"))
				return true;
			if (s.equalsIgnoreCase("false") || s.equals("0"))
				return false;
		}
		throw cannotConvert("BOOLEAN", ex);
	}

	public int getInt(ExceptionFactory ex) throws SQLException {
		// Narrowed from the long value.
		return (int) getLong(ex);
	}

	public long getLong(ExceptionFactory ex) throws SQLException {
		// Integral types are read directly to keep full precision.
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
			return ((Number) value).longValue();
		BigDecimal d = getBigDecimal(ex);
		// A fraction is dropped toward zero: 2.9 gives 2, -2.9 gives -2. Null gives 0.
		return (d == null) ? 0 : d.longValue();
	}

	public double getDouble(ExceptionFactory ex) throws SQLException {
		if (value instanceof Double || value instanceof Float)
			return ((Number) value).doubleValue();
		BigDecimal d = getBigDecimal(ex);
		// Null gives 0.
		return (d == null) ? 0 : d.doubleValue();
	}

	public BigDecimal getBigDecimal(ExceptionFactory ex) throws SQLException {
		if (value == null || value instanceof BigDecimal)
			return (BigDecimal) value;
		if (value instanceof Boolean)
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		try {
			if (value instanceof Double || value instanceof Float)
				return BigDecimal.valueOf(((Number) value).doubleValue());
			if (value instanceof Number)
				return BigDecimal.valueOf(((Number) value).longValue());
			if (value instanceof String)
				return new BigDecimal(((String) value).trim());
		} catch (NumberFormatException e) {
			// not a number: reported below
		}
		throw cannotConvert("DECIMAL", ex);
	}

	public byte[] getBytes(int max, ExceptionFactory ex) throws SQLException {
		if (value == null)
			return null;
		byte bytes[];
		if (value instanceof byte[])
			bytes = (byte[]) value;
		else if (value instanceof String)
			bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
		else
			throw cannotConvert("BINARY", ex);
		// A String is encoded as UTF-8 before the cut to max bytes.
		return (bytes.length > max) ? java.util.Arrays.copyOf(bytes, max) : bytes;
	}

	/**
	 * The value as a timestamp; strings are read in the JDBC escape forms of a timestamp, a date
	 * or a time.
	 */
	public BaseTimestamp getTimestampData(ExceptionFactory ex) throws SQLException {
		Object v = value;
		if (v == null || v instanceof BaseTimestamp)
			return (BaseTimestamp) v;
		if (v instanceof String) {
			String s = ((String) v).trim();
			// The loop stops once a form parses, since Timestamp, Date and Time all extend
			// java.util.Date.
			for (int form = 0; form < 3 && !(v instanceof java.util.Date); form++)
				try {
					v = (form == 0) ? Timestamp.valueOf(s) : (form == 1) ? Date.valueOf(s) : Time.valueOf(s);
				} catch (IllegalArgumentException e) {
					// try the next form
				}
		}
		if (v instanceof Timestamp)
			return new BaseTimestamp(((Timestamp) v).getTime(), ((Timestamp) v).getNanos());
		if (v instanceof java.util.Date) {
			long ms = ((java.util.Date) v).getTime();
			// Date and Time carry only millisecond precision, so nanos come from the milliseconds.
			// 1500 ms gives 500000000, and -1 ms gives 999000000 through floorMod.
			return new BaseTimestamp(ms, (int) Math.floorMod(ms, 1000L) * 1000000);
		}
		throw cannotConvert("TIMESTAMP", ex);
	}

	public Timestamp getTimestamp(ExceptionFactory ex) throws SQLException {
		if (value instanceof Timestamp)
			return (Timestamp) value;
		BaseTimestamp ts = getTimestampData(ex);
		return (ts == null) ? null : ts.toTimestamp();
	}

	/**
	 * The date of the value in the given calendar's time zone (the default zone when null).
	 */
	public Date getDate(Calendar calendar, ExceptionFactory ex) throws SQLException {
		if (value == null || value instanceof Date)
			return (Date) value;
		// A caller's calendar is changed by this call.
		Calendar c = (calendar != null) ? calendar : Calendar.getInstance();
		c.setTimeInMillis(getTimestampData(ex).getMillis());
		// Midnight in the calendar's zone.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Date(c.getTimeInMillis());
	}

	/**
	 * The time of day of the value, on 1970-01-01.
	 */
	public Time getTime(ExceptionFactory ex) throws SQLException {
		if (value == null || value instanceof Time)
			return (Time) value;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getTimestampData(ex).getMillis());
		// Keeps the time of day in the default zone and moves the date to 1970-01-01.
		c.set(1970, Calendar.JANUARY, 1);
		return new Time(c.getTimeInMillis());
	}

	// The held value, of a kind getDataType has reported.
	public Time getTime() {
		// Throws ClassCastException if the value is of another kind.
		return (Time) value;
	}

	public Timestamp getTimestamp() {
		return (Timestamp) value;
	}

	public BaseTimestamp getTimestampData() {
		return (BaseTimestamp) value;
	}

	protected SQLException cannotConvert(String target, ExceptionFactory ex) {
		// Returned, not thrown; callers throw it.
		return ex.createException(6206, new String[] {String.valueOf(value), target});
	}
}
