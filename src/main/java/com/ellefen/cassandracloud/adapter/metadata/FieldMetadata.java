/*
 * Wraps one NativeField together with its owning TableMetadata and a position index; apart from
 * the name, owner and index, every value is read from the column on each call rather than stored
 * here.
 */
package com.ellefen.cassandracloud.adapter.metadata;

/**
 * Metadata about an individual field/column/property.
 * 
 */
public class FieldMetadata extends MetadataElement {
	static String revision = "$Revision$";

	private final TableMetadata object;
	private final NativeField column;
	private final int index;

	/**
	 * The index is kept as given and is what getIndex, TableMetadata.getOrdinal and
	 * BindingSet.getIndexes report.
	 */
	FieldMetadata(String name, TableMetadata object, NativeField column, int index) {
		this.name = name;
		this.object = object;
		this.column = column;
		this.index = index;
	}

	/**
	 * The getters below forward to the column's accessors.
	 */
	public int getJdbcType() {
		return column.getHsqlType().getJdbcType();
	}

	public boolean isPrimaryKey() {
		// An ordinal of -1 marks a non-key column; TableMetadata.setFields counts key fields with
		// the same test.
		return column.getPrimaryKeyOrdinal() != -1;
	}

	public NativeField getColumn() {
		return column;
	}

	public TableMetadata getObject() {
		return object;
	}

	public boolean isUnique() {
		return column.isUnique();
	}

	public int getLength() {
		return column.getLength();
	}

	public int getScale() {
		return column.getScale();
	}
	
	public int getPrecision(){
		return column.getPrecision();
	}

	public int getIndex() {
		return index;
	}

	public String getExternalName() {
		return column.getNativeType();
	}

	public String getNativeName() {
		return column.getNativeTypeName();
	}

	public int getNativeTypeCode() {
		return column.getDisplaySize();
	}

	public boolean isUpdateable() {
		return column.isUpdateable();
	}

	public boolean isCreateable() {
		return column.isCreateable();
	}

	public boolean isNullable() {
		return column.isNullable();
	}

	public String getDefaultValue() {
		return column.getDefaultValue();
	}
	
	public int getPrimaryKeyOrdinal() {
		return column.getPrimaryKeyOrdinal();
	}

	public String getLabel() {
		return column.getDescription();
	}

	public boolean hasQueryFlag(int flag) {
		return column.isFilterSupported(flag);
	}

	public boolean hasSortFlag(int flag) {
		return column.hasFilterFlag(flag);
	}

	/**
	 * Only the name and NativeField.sameAs decide the result; owner and index are ignored, and a
	 * null other throws NullPointerException.
	 */
	public boolean isSameAs(FieldMetadata other) {
		if (!super.name.equals(other.name))
			return false;

		if (!column.sameAs(other.column))
			return false;

		return true;
	}

}
