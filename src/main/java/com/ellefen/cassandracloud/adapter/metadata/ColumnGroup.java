package com.ellefen.cassandracloud.adapter.metadata;

/**
 * A named group of column lists, described as one column list.
 */
public class ColumnGroup extends AbstractColumnList {

	static String revision = "$Revision$";

	/**
	 * Starts empty, so getCount is 0 before setColumns.
	 */
	private AbstractColumnList[] columns = new AbstractColumnList[0];

	protected void setColumns(AbstractColumnList[] columns) {
		// The array is kept as given.
		this.columns = columns;
	}

	@Override
	public String getNameAt(int index) {
		// index is 0-based; an index out of range throws.
		return columns[index].getColumnName();
	}

	@Override
	public int getCount() {
		return columns.length;
	}
}
