package com.ellefen.jdbc.cassandrabase;

/**
 * Class name helpers.
 */
public final class ClassNames {
	private ClassNames() {
	}

	/**
	 * Returns the simple class name in a class name or an Object.toString() text, without its
	 * package, its "@hash" part and the given suffix: "a.b.CassandraDataSourceFactory@1b6d" with
	 * the suffix "DataSourceFactory" gives "Cassandra".
	 */
	public static String removeSuffix(String name, String suffix) {
		int at = name.indexOf('@');
		if (at >= 0)
			name = name.substring(0, at);
		// Without a dot lastIndexOf gives -1, so the whole name is kept; a name equal to the
		// suffix becomes the empty string.
		name = name.substring(name.lastIndexOf('.') + 1);
		if (name.endsWith(suffix))
			name = name.substring(0, name.length() - suffix.length());
		return name;
	}
}
