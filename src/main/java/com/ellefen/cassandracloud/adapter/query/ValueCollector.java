/*
 * Gathers distinct values into a hash set through addValue and hands them back as arrays. The set
 * keeps one entry per equal value and no order. getValues with a type converts each non-null value
 * from the collector's own type when the requested type differs, using the listener's session.
 * Both getValue methods return the whole array. clear empties the set so the collector can be
 * reused.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.types.DataType;

import java.util.HashSet;

/**
 * Collects all the distinct values encountered along a given table source 
 * within a row.
 */
public class ValueCollector implements ValueProvider
{
    static String revision = "$Revision$";

	/** 
	 * The index of the value within the enclosing row. 
	 */
    public final int columnIndex;
    
    /** 
     * The data type 
     */
    private final DataType type;
    
    /**
     * The set of values 
     */
    private HashSet<Object> values = new HashSet<Object>();

    public ValueCollector(int columnIndex, DataType type)
    {
        this.columnIndex = columnIndex;
        this.type = type;
    }

    /**
     * Returns the full converted array as a single Object, not one element.
     */
    public Object getValue(Listener listener, DataType type) throws DriverException
    {
        ErrorCheck.check(false);
        return getValues(listener, type);
    }

    public Object getValue(Listener listener) throws DriverException
    {
        ErrorCheck.check(false);
        return getValues(listener);
    }

    public Object[] getValues(Listener listener, DataType type) 
    	throws DriverException
    {
        // A new array on each call, so callers may change it without affecting the set. Its order
        // follows hash iteration, not insertion.
        Object [] values = new Object[this.values.size()];
        this.values.toArray(values);
        // Types are compared by reference, so an equal but distinct DataType instance still causes
        // conversion. Null entries stay null.
        if (type != this.type)
        {
        	for (int i = 0; i < values.length; i++)
        	{
        		Object o = values[i];
        		if (o != null)
        		{
        			values[i] = type.convert(listener.getSession(), o, this.type);
        		}
        	}
        }
        return values;
    }

    public Object[] getValues(Listener listener) 
    	throws DriverException
    {
        Object [] values = new Object[this.values.size()];
        this.values.toArray(values);
        return values;
    }
    
    public DataType getType()
    {
        return type;
    }

    public void addValue(Object value)
    {
        // Values equal to one already held are dropped: adding 5 twice leaves size 1.
        this.values.add(value);
    }
    
    public void clear()
    {
    	this.values.clear();
    }
    
	public int size() 
	{
		return values.size();
	}

	/**
	 * Returns false for every index.
	 */
	public boolean isColumnSet(int index)
	{
		return false;
	}

}
