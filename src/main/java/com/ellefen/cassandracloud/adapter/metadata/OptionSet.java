/*
 * readFrom and writeTo mirror each other. readFrom takes the name attribute and appends each
 * Option child to options in document order. writeTo writes the element back with its options in
 * that same order.
 */
package com.ellefen.cassandracloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A named list of the values a field may take, kept in an OptionSet element of the Native
 * document.
 */
public class OptionSet extends MetadataElement {

	static String revision = "$Revision$";

	private final ArrayList<OptionValue> options = new ArrayList<OptionValue>();

	/**
	 * The reader must be on the OptionSet start tag. Text events such as whitespace are skipped.
	 * The loop stops at the first END_ELEMENT, so each OptionValue must leave the reader on its
	 * own Option end tag.
	 */
	final void readFrom(XMLStreamReader xmlReader) throws XMLStreamException {
		name = xmlReader.getAttributeValue(null, NAME_ATTR);
		int eventType = xmlReader.next();
		while (eventType != XMLStreamReader.END_ELEMENT) {
			if (eventType == XMLStreamReader.START_ELEMENT) {
				requireStartElement(xmlReader, OPTION_TAG);
				OptionValue option = new OptionValue();
				option.readOptionFromSet(xmlReader);
				options.add(option);
			}
			eventType = xmlReader.next();
		}
	}

	final void writeTo(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement(OPTION_SET_TAG);
		xmlWriter.writeAttribute(NAME_ATTR, name);
		for (OptionValue option : options) {
			option.writeOption(xmlWriter);
		}
		xmlWriter.writeEndElement();
	}
}
