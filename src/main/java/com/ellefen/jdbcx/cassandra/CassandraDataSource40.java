/*
 * Adds java.sql.Wrapper support to the Cassandra data source and passes both checks to
 * WrapperHelper, with this instance as the wrapped object.
 */
package com.ellefen.jdbcx.cassandra;

import com.ellefen.jdbc.cassandrabase.WrapperHelper;

import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * Cassandra data source that also implements java.sql.Wrapper.
 */

public class CassandraDataSource40 extends CassandraDataSource implements Wrapper {
	private static String footprint = "$Revision: #1 $";

	public boolean isWrapperFor(Class<?> inf) {
		return WrapperHelper.isWrapperFor(inf, this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		Object obj = WrapperHelper.unwrap(iface, this);
		// A null from the helper means no match and becomes an SQLException naming the requested
		// class.
		if (obj == null) {
			throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
		}
		return (T) obj;
	}

}
