package com.ellefen.jdbc.cassandracloud;

import java.sql.SQLException;

/**
 * Takes one engine value of the current row into a column's value holder.
 */
public interface ColumnValueSetter {
	/**
	 * engineValue may be null; CloudData then stores null without converting.
	 */
	void setValue(Object engineValue) throws SQLException;
}
