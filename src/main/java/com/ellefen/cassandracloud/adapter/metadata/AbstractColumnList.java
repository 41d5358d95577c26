/*
 * Abstract base for a list of columns: subclasses supply the count and the name at each index
 * through the two abstract methods, and fill the protected size, position, precision, nullability,
 * name and label fields that the getters return unchanged.
 */
package com.ellefen.cassandracloud.adapter.metadata;

public abstract class AbstractColumnList extends MetadataElement {

	static String revision = "$Revision$" ;

	protected int width;
	protected int height;
	protected int position;
	protected int precision;
	protected boolean nullable;
    protected String name;
	public abstract String getNameAt(int index);
	public abstract int getCount() ;

    protected String label;
	
	public int getPosition() {
		return position;
	}


	public boolean isNullable() {
		return nullable;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPrecision() {
		return precision;
	}
	
	public String getColumnName() {
		return name;
	}

	public String getLabel() {
		return label;
	}
	
}
