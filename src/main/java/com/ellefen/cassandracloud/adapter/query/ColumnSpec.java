package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;

/**
 * Used to identify an individual column by reference to the columns metadata.
 */
public class ColumnSpec
{
    static String revision = "$Revision$";

	/** The column metadata */
    private final FieldMetadata column;

    /** The nullable flag */
    private final boolean nullable;
    
    /**
     * Create an immutable column specification from its components.
     * @param column column metadata
     * @param nullable nullable flag 
     */
    public ColumnSpec(FieldMetadata column, boolean nullable)
    {
        this.column = column;
        this.nullable = nullable;
    }
    
	public ColumnSpec clone()
	{
		return new ColumnSpec(column, nullable);
	}

	/**
	 * Creates a column specification that is not nullable.
	 */
	public ColumnSpec(FieldMetadata column)
	{
		this.column = column;
		this.nullable = false;
	}

    /**
     * @return the column metadata
     */
    public FieldMetadata getColumn()
    {
        return column;
    }

    public boolean isNullable()
    {
    	return nullable;
    }
}
