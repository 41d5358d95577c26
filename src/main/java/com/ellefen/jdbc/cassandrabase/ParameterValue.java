/*
 * Wraps one parameter's BaseData, which is null until a value is set, and passes every typed read
 * straight to it, along with the ExceptionFactory and, where given, a maximum length or calendar.
 */
package com.ellefen.jdbc.cassandrabase;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * One statement parameter: the value set for it, if any.
 */
public class ParameterValue {
	/**
	 * JDBC type an output parameter is registered with; 0 for an input parameter.
	 */
	public int type;
	private BaseData data;

	public void set(BaseData data) {
		this.data = data;
	}

	public boolean isSet() {
		return data != null;
	}

	/**
	 * True both when no value was set and when the value set is an SQL null.
	 */
	public boolean isNull() {
		return data == null || data.isNull();
	}

	/**
	 * Requires a value to be set; with none, data is null, and this and each typed getter below
	 * throw NullPointerException.
	 */
	public int getDataType() {
		return data.getDataType();
	}

	public BaseData getData() {
		return data;
	}

	public Object getObject() {
		// Gives null for an unset parameter instead of failing.
		return (data == null) ? null : data.value;
	}

	public void setString(String text) {
		// Replaces any earlier value with a new character holder.
		data = new BaseCharacterData(text);
	}

	public int getInt(ExceptionFactory ex) throws SQLException {
		return data.getInt(ex);
	}

	public long getLong(ExceptionFactory ex) throws SQLException {
		return data.getLong(ex);
	}

	public double getDouble(ExceptionFactory ex) throws SQLException {
		return data.getDouble(ex);
	}

	public boolean getBoolean(ExceptionFactory ex) throws SQLException {
		return data.getBoolean(ex);
	}

	public BigDecimal getBigDecimal(ExceptionFactory ex) throws SQLException {
		return data.getBigDecimal(ex);
	}

	public String getString(int max, ExceptionFactory ex) throws SQLException {
		return data.getString(max, ex);
	}

	public byte[] getBytes(int max, ExceptionFactory ex) throws SQLException {
		return data.getBytes(max, ex);
	}

	public Date getDate(Calendar calendar, ExceptionFactory ex) throws SQLException {
		return data.getDate(calendar, ex);
	}

	public Time getTime(ExceptionFactory ex) throws SQLException {
		return data.getTime(ex);
	}

	public BaseTimestamp getTimestampData(ExceptionFactory ex) throws SQLException {
		return data.getTimestampData(ex);
	}
}
