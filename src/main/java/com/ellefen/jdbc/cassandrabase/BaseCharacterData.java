package com.ellefen.jdbc.cassandrabase;

import java.sql.SQLException;

/**
 * Holds a character value (data type 18).
 */
public class BaseCharacterData extends BaseData {
	public BaseCharacterData() {
	}

	public BaseCharacterData(String value) {
		super(value);
	}

	@Override
	public int getDataType() {
		return 18;
	}

	/**
	 * The text, cut to max characters only when truncate is true.
	 */
	public String getString(int max, ExceptionFactory ex, Boolean truncate) throws SQLException {
		// truncate must not be null. When false, the text is never cut.
		return getString(truncate.booleanValue() ? max : Integer.MAX_VALUE, ex);
	}
}
