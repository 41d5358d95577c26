package com.ellefen.cassandracloud.adapter.metadata;

/**
 * Type information for the columns of a native statement run through an AbstractSession.
 */
public class ColumnArray {

	/**
	 * The class holds nothing besides this string.
	 */
	static String revision = "$Revision$";
}
