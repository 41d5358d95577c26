package com.ellefen.cassandracloud.adapter.metadata;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A package of native objects (for example a keyspace), read from and written to a Package element
 * of the Native document.
 */
public abstract class MetadataPackage extends MetadataElement {

	static String revision = "$Revision$";

	protected final NativeMetadata metadata;

	/**
	 * Set by the driver for the package the connection names.
	 */
	protected boolean connectionPackage;

	/**
	 * Object from which the native metadata creates its cached type fields.
	 */
	private DbObject rootObject;

	/**
	 * Starts empty, so the count is 0 and validate and writeTo do nothing until setObjects runs.
	 */
	private DbObject[] objects = new DbObject[0];
	private final HashMap<String, DbObject> objectsByName = new HashMap<String, DbObject>();

	protected MetadataPackage(NativeMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Creates an empty object of this package.
	 */
	protected abstract DbObject createObject();

	public NativeMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Created on first use and then reused. It is never added to objects, so it is not listed,
	 * validated or written.
	 */
	public DbObject getRootObject() {
		if (rootObject == null) {
			rootObject = createObject();
		}
		return rootObject;
	}

	public void setObjects(ArrayList<DbObject> list) {
		// The list is copied into a new array, so later changes to the list do not reach the
		// package. With duplicate names both objects stay in the array, but getObject returns the
		// later one.
		objects = new DbObject[list.size()];
		list.toArray(objects);
		objectsByName.clear();
		for (DbObject o : objects) {
			objectsByName.put(o.getName(), o);
		}
	}

	public DbObject getObject(String name) {
		return objectsByName.get(name);
	}

	public int getObjectCount() {
		return objects.length;
	}

	public DbObject getObjectAt(int index) {
		return objects[index];
	}

	final void validate() {
		for (DbObject o : objects) {
			o.validate();
		}
	}

	final void readFrom(XMLStreamReader xmlReader) throws XMLStreamException {
		readBody(xmlReader);
	}

	/**
	 * Reads the Package element the reader is positioned on, up to its end tag.
	 */
	protected void readBody(XMLStreamReader xmlReader) throws XMLStreamException {
		name = xmlReader.getAttributeValue(null, NAME_ATTR);
		// Objects are collected first and installed by setObjects only after the end tag. An
		// exception part way through leaves the previous objects in place.
		ArrayList<DbObject> list = new ArrayList<DbObject>();
		int eventType = xmlReader.next();
		while (eventType != XMLStreamReader.END_ELEMENT) {
			if (eventType == XMLStreamReader.START_ELEMENT) {
				requireStartElement(xmlReader, OBJECT_TAG);
				DbObject o = createObject();
				o.readBody(xmlReader);
				list.add(o);
			}
			eventType = xmlReader.next();
		}
		setObjects(list);
	}

	/**
	 * Allows driver implementations to add attributes to the Package element.
	 */
	protected void writeExtras(XMLStreamWriter xmlWriter) throws XMLStreamException {
		// NOP by default
	}

	final void writeTo(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement(PACKAGE_TAG);
		xmlWriter.writeAttribute(NAME_ATTR, name);
		// Extras must come before the first child element, because attributes can only be written
		// while the start tag is still open.
		writeExtras(xmlWriter);
		for (DbObject o : objects) {
			o.writeTo(xmlWriter);
		}
		xmlWriter.writeEndElement();
	}
}
