package com.ellefen.cassandracloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A relationship of an object to another object: one field of the owning object per dimension
 * of the key.
 */
public abstract class MetadataNode extends MetadataElement {

	static String revision = "$Revision$";

	/**
	 * The object that owns the relationship.
	 */
	protected final DbObject parent;

	/**
	 * The fields of the owning object, one per dimension.
	 */
	protected final NativeField[] keyFields;

	protected boolean mandatory;

	/**
	 * If true, a key part that names no field of the related object is an error.
	 */
	protected boolean strictKeys = true;

	/**
	 * dimensionCount fixes the length of keyFields. setKeyField needs 0 <= dimension <
	 * dimensionCount, or the array access throws.
	 */
	protected MetadataNode(DbObject parent, int dimensionCount) {
		this.parent = parent;
		this.keyFields = new NativeField[dimensionCount];
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public void setKeyField(int dimension, NativeField field) {
		keyFields[dimension] = field;
	}

	protected void readAttributes(XMLStreamReader xmlReader) throws XMLStreamException {
		name = xmlReader.getAttributeValue(null, NAME_ATTR);
		// An absent mandatory attribute reads as false.
		mandatory = readBooleanAttribute(xmlReader, null, "mandatory", false);
	}

	/**
	 * Writes the attributes common to all relationships; the subclass has started the element.
	 */
	void writeChild(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeAttribute(NAME_ATTR, name);
		// The count is the array length, so slots never filled by setKeyField still count.
		xmlWriter.writeAttribute(KEY_PARTS_ATTR, Integer.toString(keyFields.length));
		// Written only when true; with the false default on reading, the value reads back
		// unchanged.
		if (mandatory) {
			xmlWriter.writeAttribute("mandatory", "true");
		}
	}
}
