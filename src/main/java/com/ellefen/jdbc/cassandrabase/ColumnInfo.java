package com.ellefen.jdbc.cassandrabase;

/**
 * Description of one parameter or column as a statement describes it.
 */
public class ColumnInfo {
	public String typeName;
	public String name;
	public String collation;
	public byte flags;
	public int scale;
	public int displaySize;
	public int radix;
	public int type;

	/**
	 * Fields are public and set directly; setType only stores the code without checking it.
	 */
	public void setType(int type) {
		this.type = type;
	}
}
