package com.ellefen.cassandracloud.adapter.metadata;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A native object (table) of a package: its fields in ordinal order and its relationships to
 * other objects, read from and written to an Object element of the Native document.
 */
public abstract class DbObject extends MetadataElement {

	static String revision = "$Revision$";

	/**
	 * The package that owns this object.
	 */
	protected final MetadataPackage pkg;

	/**
	 * Starts empty, so getColumnCount is 0 before fields are read.
	 */
	private NativeField[] columns = new NativeField[0];
	/**
	 * With duplicate names, the map keeps the later field, while columns keeps both.
	 */
	private final HashMap<String, NativeField> columnsByName = new HashMap<String, NativeField>();

	protected final ArrayList<ParentKey> parentKeys = new ArrayList<ParentKey>();
	protected final ArrayList<ChildKey> childKeys = new ArrayList<ChildKey>();

	protected DbObject(MetadataPackage parent) {
		this.pkg = parent;
	}

	/**
	 * Creates a field of the given native type with the given field id.
	 */
	protected abstract NativeField createField(String nativeType, int ordinal);

	public NativeMetadata getMetadata() {
		return pkg.getMetadata();
	}

	public MetadataPackage getParentPackage() {
		return pkg;
	}

	public void setFields(ArrayList<NativeField> fields) {
		columns = new NativeField[fields.size()];
		fields.toArray(columns);
		// Cleared so that fields no longer in the list stop resolving by name.
		columnsByName.clear();
		for (NativeField f : columns) {
			columnsByName.put(f.getName(), f);
		}
	}

	public int getColumnCount() {
		return columns.length;
	}

	public NativeField getColumn(int index) {
		return columns[index];
	}

	public NativeField getFieldByName(String name) {
		return columnsByName.get(name);
	}

	public ParentKey findParentRelationship(String name) {
		for (ParentKey key : parentKeys) {
			// Linear search; the first key with that name wins.
			if (key.getName().equals(name)) {
				return key;
			}
		}
		return null;
	}

	public ChildKey findChildRelationship(String name) {
		for (ChildKey key : childKeys) {
			if (key.getName().equals(name)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * True when the object's relationships to other objects are known from its keys.
	 */
	public boolean definesRelations() {
		return !parentKeys.isEmpty() || !childKeys.isEmpty();
	}

	public boolean canQuery() {
		return true;
	}

	public boolean canInsert() {
		return true;
	}

	public boolean canUpdate() {
		return true;
	}

	public boolean hasPrimaryKey() {
		for (NativeField f : columns) {
			// -1 marks a field outside the primary key.
			if (f.getPrimaryKeyOrdinal() != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the child relationships once every package is loaded.
	 */
	final void validate() {
		for (ChildKey key : childKeys) {
			key.resolve();
		}
	}

	/**
	 * Allows driver implementations to add attributes to the Object element.
	 */
	protected void writeExtras(XMLStreamWriter xmlWriter) throws XMLStreamException {
		// NOP by default
	}

	final void writeTo(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement(OBJECT_TAG);
		xmlWriter.writeAttribute(NAME_ATTR, name);
		// Extras go before any child element, because StAX attributes must follow the start tag
		// directly.
		writeExtras(xmlWriter);
		for (NativeField f : columns) {
			f.writeField(xmlWriter);
		}
		// Written as fields, then child keys, then parent keys; reading needs each key after the
		// fields it names.
		for (ChildKey key : childKeys) {
			key.writeChild(xmlWriter);
		}
		for (ParentKey key : parentKeys) {
			key.writeChild(xmlWriter);
		}
		xmlWriter.writeEndElement();
	}

	/**
	 * Reads the Object element the reader is positioned on, up to its end tag.
	 */
	protected void readBody(XMLStreamReader xmlReader) throws XMLStreamException {
		name = xmlReader.getAttributeValue(null, NAME_ATTR);
		ArrayList<NativeField> fields = new ArrayList<NativeField>();
		int eventType = xmlReader.next();
		// Stops at the first end element at this level, so each child reader must leave the reader
		// past its own end tag.
		while (eventType != XMLStreamReader.END_ELEMENT) {
			if (eventType == XMLStreamReader.START_ELEMENT) {
				String tag = xmlReader.getLocalName();
				if (FIELD_TAG.equals(tag)) {
					// The ordinal is the 0-based position among fields, e.g. the third Field gets
					// 2.
					NativeField f = createField(xmlReader.getAttributeValue(null, NATIVE_TYPE_ATTR), fields.size());
					f.readAttributes(xmlReader);
					fields.add(f);
					// Child and parent keys name fields, so the fields must be known first.
					setFields(fields);
				} else if (CHILD_TAG.equals(tag)) {
					// A missing key parts attribute gives 0.
					ChildKey key = new ChildKey(this, readIntAttribute(xmlReader, null, KEY_PARTS_ATTR, 0));
					key.readAttributes(xmlReader);
					childKeys.add(key);
				} else {
					// Any tag other than Field or Child must be Parent, or this throws.
					requireStartElement(xmlReader, PARENT_TAG);
					ParentKey key = new ParentKey(this, readIntAttribute(xmlReader, null, KEY_PARTS_ATTR, 0));
					key.readAttributes(xmlReader);
					parentKeys.add(key);
				}
			}
			eventType = xmlReader.next();
		}
		// Also covers an object with no fields, clearing any earlier ones.
		setFields(fields);
	}
}
