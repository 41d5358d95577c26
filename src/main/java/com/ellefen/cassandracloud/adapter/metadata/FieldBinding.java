package com.ellefen.cassandracloud.adapter.metadata;

/**
 * A field binding links a given field with the object that supplies values
 * for it.
 * 
 */
public class FieldBinding {
	/**
	 * Pairs a field with the column set that supplies its value. Both are fixed at construction.
	 */
	static String revision = "$Revision$";

	private final ColumnSet parentObject;
	private final FieldMetadata field;

	public FieldBinding(ColumnSet parentObject, FieldMetadata field) {
		this.parentObject = parentObject;
		this.field = field;
	}

	public FieldMetadata getField() {
		return field;
	}

	public ColumnSet getParentObject() {
		return parentObject;
	}
}
