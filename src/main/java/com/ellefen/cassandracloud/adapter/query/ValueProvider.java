/*
 * Contract for sources of values: callers ask for one value or an array, either as stored or
 * converted to a given DataType, and can test whether a column index is set. Each read receives a
 * Listener.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * An object that supplies values from a row or set of rows.
 */
public interface ValueProvider
{
	public static String revision = "$Revision$";

	public Object getValue(Listener listener, DataType type);

	public Object getValue(Listener listener) throws DriverException;

	public DataType getType();

	public Object[] getValues(Listener listener, DataType type);

	public Object[] getValues(Listener listener) throws DriverException;

	public boolean isColumnSet(int index);

}
