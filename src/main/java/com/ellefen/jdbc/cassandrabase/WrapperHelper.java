package com.ellefen.jdbc.cassandrabase;

import java.sql.SQLException;

/**
 * java.sql.Wrapper support: an object wraps nothing but itself.
 */
public final class WrapperHelper {
	private WrapperHelper() {
	}

	/**
	 * No inner object is looked at: true only when the object itself implements the interface.
	 */
	public static boolean isWrapperFor(Class<?> iface, Object wrapped) {
		return iface.isInstance(wrapped);
	}

	/**
	 * Returns the object as the given interface, or null when it does not implement it.
	 */
	public static <T> T unwrap(Class<T> iface, Object wrapped) {
		return iface.isInstance(wrapped) ? iface.cast(wrapped) : null;
	}

	/**
	 * Like unwrap, but throws the SQLException that Wrapper.unwrap calls for instead of returning
	 * null.
	 */
	public static <T> T unwrapOrFail(Class<T> iface, Object wrapped) throws SQLException {
		T obj = unwrap(iface, wrapped);
		if (obj == null)
			throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
		return obj;
	}
}
