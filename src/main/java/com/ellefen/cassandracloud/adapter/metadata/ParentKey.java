/*
 * Extends the node with the parent object's name and, per dimension, the name of the matching
 * parent field. readAttributes reads the common attributes and then the KeyPart children;
 * writeChild writes a Parent element with one KeyPart per dimension.
 */
package com.ellefen.cassandracloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A parent key pairs the leading fields of a child object with the named fields of its parent
 * object.
 */
public class ParentKey extends MetadataNode {

	static String revision = "$Revision$";

	protected String parentObject;

	/**
	 * The names of the parent's fields that match the key fields of the child.
	 */
	protected final String[] parentKeyParts;

	/**
	 * The child is the owning object, so keyFields holds child fields; both arrays have
	 * dimensionCount slots.
	 */
	public ParentKey(DbObject child, int dimensionCount) {
		super(child, dimensionCount);
		parentKeyParts = new String[dimensionCount];
	}

	public void setParentObject(String parentObject) {
		this.parentObject = parentObject;
	}

	public void setKeyName(int dimension, String name) {
		parentKeyParts[dimension] = name;
	}

	@Override
	protected void readAttributes(XMLStreamReader xmlReader) throws XMLStreamException {
		super.readAttributes(xmlReader);
		parentObject = xmlReader.getAttributeValue(null, PARENT_OBJECT_ATTR);
		// partIndex counts the KeyPart elements. More KeyParts than dimensionCount overrun the
		// arrays, and fewer leave the trailing slots null.
		int partIndex = 0;
		int eventType = xmlReader.next();
		while (eventType != XMLStreamReader.END_ELEMENT) {
			if (eventType == XMLStreamReader.START_ELEMENT) {
				requireStartElement(xmlReader, KEY_PART_TAG);
				// The name attribute is resolved against the child object, not the parent.
				keyFields[partIndex] = parent.getFieldByName(xmlReader.getAttributeValue(null, NAME_ATTR));
				parentKeyParts[partIndex++] = xmlReader.getAttributeValue(null, PARENT_KEY_PART_ATTR);
				// This moves from the empty KeyPart start tag to its end tag, so the loop's
				// END_ELEMENT test sees only the Parent end tag.
				xmlReader.next();
			}
			eventType = xmlReader.next();
		}
	}

	@Override
	final void writeChild(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement(PARENT_TAG);
		// It runs after writeStartElement and before any KeyPart, because attributes attach only
		// to the element still open.
		super.writeChild(xmlWriter);
		xmlWriter.writeAttribute(PARENT_OBJECT_ATTR, parentObject);
		for (int i = 0; i < keyFields.length; i++) {
			xmlWriter.writeEmptyElement(KEY_PART_TAG);
			if (keyFields[i] != null) {
				xmlWriter.writeAttribute(NAME_ATTR, keyFields[i].getName());
			}
			xmlWriter.writeAttribute(PARENT_KEY_PART_ATTR, parentKeyParts[i]);
		}
		xmlWriter.writeEndElement();
	}
}
