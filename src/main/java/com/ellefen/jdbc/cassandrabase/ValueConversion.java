package com.ellefen.jdbc.cassandrabase;

/**
 * How a connection wraps an engine value into a BaseData holder; DEFAULT keeps the value's own
 * Java class.
 */
public enum ValueConversion {
	/**
	 * The only constant; wrapValue in CloudConnection does not read its argument.
	 */
	DEFAULT
}
