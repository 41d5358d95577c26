package com.ellefen.cassandracloud.adapter.metadata;

import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.sql.DriverException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A child key specifies a relation between a parent object and a child
 * object. A single key can span multiple dimensions, and each will specify a
 * field on the parent whose value matches the corresponding field on the child.
 */
public class ChildKey extends MetadataNode {

	static String revision = "$Revision$";

	/**
	 * The name of the child object.
	 */
	protected String childObject;

	/**
	 * A different package for the object on the other end of the link. If this
	 * field is null, the package of the parent is used.
	 */
	protected String childPackage;

	private DbObject childObjectRef;
	private MetadataPackage childPackageRef;

	/**
	 * The names of the fields on the child that match the named fields on the
	 * parent table.
	 */
	protected final String[] childKeyParts;

	private final NativeField[] childKeyFields;

	/**
	 * Whether deletes cascade to the child.
	 */
	protected boolean cascadeDelete;

	/**
	 * dimensionCount fixes the size of both key arrays. More KeyPart elements than this overflow
	 * the arrays.
	 */
	public ChildKey(DbObject parent, int dimensionCount) {
		super(parent, dimensionCount);
		childKeyParts = new String[dimensionCount];
		childKeyFields = new NativeField[dimensionCount];
	}

	@Override
	protected void readAttributes(XMLStreamReader xmlReader) throws XMLStreamException {
		// Base attributes are read first, then the KeyPart children, because each part index fills
		// the arrays set up in the constructor.
		super.readAttributes(xmlReader);
		childObject = xmlReader.getAttributeValue(null, "childObject");
		childPackage = xmlReader.getAttributeValue(null, "childPackage");
		cascadeDelete = readBooleanAttribute(xmlReader, null, "cascadeDelete", false);
		int eventType = xmlReader.next();
		int partIndex = 0;
		while (eventType != XMLStreamReader.END_ELEMENT) {
			switch (eventType) {
				case XMLStreamReader.START_ELEMENT: {
					xmlReader.require(XMLStreamReader.START_ELEMENT, null, "KeyPart");
					readKeyPart(xmlReader, partIndex);
					partIndex++;
				}
			}
			eventType = xmlReader.next();
		}
	}

	protected void readKeyPart(XMLStreamReader xmlReader, int partIndex) throws XMLStreamException {
		String keyPart = xmlReader.getAttributeValue(null, "name");
		// Resolved against the parent's fields; an unknown name leaves a null entry.
		keyFields[partIndex] = parent.getFieldByName(keyPart);
		childKeyParts[partIndex] = xmlReader.getAttributeValue(null, "childKeyPart");
		// Skip to the end of this KeyPart.
		int eventType = xmlReader.getEventType();
		while (eventType != XMLStreamReader.END_ELEMENT) {
			eventType = xmlReader.next();
		}
	}

	@Override
	final void writeChild(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement("Child");
		super.writeChild(xmlWriter);
		xmlWriter.writeAttribute("childObject", childObject);
		if (childPackage != null) {
			xmlWriter.writeAttribute("childPackage", childPackage);
		}
		if (cascadeDelete) {
			xmlWriter.writeAttribute("cascadeDelete", "true");
		}
		// One KeyPart per dimension, with matching indexes in keyFields and childKeyParts; a part
		// whose field the read step left unknown has no name.
		for (int i = 0; i < keyFields.length; i++) {
			xmlWriter.writeEmptyElement("KeyPart");
			if (keyFields[i] != null) {
				xmlWriter.writeAttribute("name", keyFields[i].name);
			}
			xmlWriter.writeAttribute("childKeyPart", childKeyParts[i]);
		}
		xmlWriter.writeEndElement();
	}

	public DbObject getChildObjectRef() {
		return childObjectRef;
	}

	public MetadataPackage getChildPackageRef() {
		return childPackageRef;
	}

	/**
	 * Valid only after resolve(), and only when dimensionCount is at least 1.
	 */
	public NativeField getFirstKeyField() {
		return childKeyFields[0];
	}

	public NativeField getKeyField(int dimension) {
		return childKeyFields[dimension];
	}

	public boolean isCascadeDelete() {
		return cascadeDelete;
	}

	public void setCascadeDelete(boolean cascadeDelete) {
		this.cascadeDelete = cascadeDelete;
	}

	public void setChildObject(String childObject) {
		this.childObject = childObject;
	}

	public void setChildPackage(String childPackage) {
		// A child package equal to the parent's package is stored as null.
		if (childPackage == null || childPackage.equals(this.parent.pkg.name)) {
			this.childPackage = null;
		} else {
			this.childPackage = childPackage;
		}
	}

	public String getEffectiveChildPackage() {
		if (childPackage == null) {
			return this.parent.pkg.name;
		}
		return childPackage;
	}

	public String getChildObject() {
		return childObject;
	}

	public void setKeyPart(int dimension, String name) {
		childKeyParts[dimension] = name;
	}

	/**
	 * Runs after all packages are loaded, because the child may live in another package. A null
	 * childPackage means the parent's own package.
	 */
	final void resolve() throws DriverException {
		if (childPackage == null) {
			childPackageRef = this.parent.pkg;
		} else {
			childPackageRef = this.parent.pkg.getMetadata().getPackage(childPackage);
			if (childPackageRef == null) {
				throw ErrorFactory.missingMapping(this.parent.getName(), name, childPackage);
			}
		}
		// A child object name that is not found in the resolved package raises an error.
		childObjectRef = childPackageRef.getObject(childObject);
		if (childObjectRef == null) {
			throw ErrorFactory.duplicateMapping(this.parent.getName(), name, childObject);
		}
		// Set child keys to corresponding fields.
		for (int i = 0; i < childKeyParts.length; i++) {
			this.childKeyFields[i]  = childObjectRef.getFieldByName(childKeyParts[i]);
			// With strictKeys false, unknown child key parts stay null and resolution goes on.
			if (this.childKeyFields[i]  == null && strictKeys) {
				throw ErrorFactory.invalidMapping(this.parent.getName(), name, childKeyParts[i]);
			}
		}
	}

}
