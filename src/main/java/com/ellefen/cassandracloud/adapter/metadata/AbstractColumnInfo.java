/*
 * Abstract holder of one column's SQL description; subclasses assign the protected fields and
 * callers read them back through plain getters, so nothing here validates, converts or computes a
 * value.
 */
package com.ellefen.cassandracloud.adapter.metadata;

public abstract class AbstractColumnInfo extends MetadataElement {
	static String revision = "$Revision$" ;

	protected int sqlType;
	protected int precision;
	protected int scale;
	protected int displaySize;
	protected boolean nullable;
    protected String name;
    protected String label;

	public int getPrecision() {
		return precision;
	}

	public boolean isNullable() {
		
		return nullable;
	}

	public int getScale() {
		return scale;
	}
	
	public int getDisplaySize() {
		return displaySize;
	}
	
	public int getSqlType() {
		return sqlType;
	}
	
	public String getColumnName() {
		return name;
	}
	
	public String getLabel() {
		return label;
	}
	
}
