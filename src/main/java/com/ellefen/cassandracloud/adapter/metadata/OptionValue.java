/*
 * Holds one option of an option set, made of a value, a label and a default flag, which is read
 * from an Option element and written back to one.
 */
package com.ellefen.cassandracloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A value in an option set.
 */
public class OptionValue extends MetadataElement {

	private static String revision = "$Revision$";

	private String value;
	private String label;
	private boolean defaultOption;

	public void copyFrom(OptionValue that) {
		this.value = that.getValue();
		this.label = that.getLabel();
		this.defaultOption = that.isDefault();
	}

	protected void readAttributes(XMLStreamReader xmlReader) throws XMLStreamException {
		value = xmlReader.getAttributeValue(null, "value");
		label = xmlReader.getAttributeValue(null, "label");
		String defaultValueString = xmlReader.getAttributeValue(null, "defaultValue");
		// An absent defaultValue means false, and Boolean.parseBoolean treats only a
		// case-insensitive "true" as true; a missing label stays null here, unlike in
		// readOptionFromSet.
		defaultOption = false;
		if (defaultValueString != null) {
			defaultOption = Boolean.parseBoolean(defaultValueString);
		}
		// Skip to the end of this Option.
		int eventType = xmlReader.getEventType();
		while (eventType != XMLStreamReader.END_ELEMENT) {
			eventType = xmlReader.next();
		}
	}

	/**
	 * Reads an option; the label defaults to the value.
	 */
	protected void readOptionFromSet(XMLStreamReader xmlReader) throws XMLStreamException {
		value = xmlReader.getAttributeValue(null, "value");
		label = xmlReader.getAttributeValue(null, "label");
		if (label == null) {
			// Example: an Option with value "A" and no label ends with label "A".
			label = value;
		}
		defaultOption = readBooleanAttribute(xmlReader, null, "defaultValue", false);
		// Skip to the end of this Option.
		int eventType = xmlReader.getEventType();
		while (eventType != XMLStreamReader.END_ELEMENT) {
			eventType = xmlReader.next();
		}
	}

	final void writeOption(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeEmptyElement("Option");
		xmlWriter.writeAttribute("value",  value);
		// value must be non-null here; a label equal to the value is left out, and
		// readOptionFromSet restores it from the value on read.
		if (label != null && !value.equals(label)) {
			xmlWriter.writeAttribute("label", label);
		}
		// Only true is written, since an absent attribute reads back as false.
		if (defaultOption) {
			xmlWriter.writeAttribute("defaultValue", "true");
		}
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isDefault() {
		return defaultOption;
	}

	public void setDefault(boolean defaultOption) {
		this.defaultOption = defaultOption;
	}

}
