package com.ellefen.cassandracloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A reference to a schema used by a connection.
 * 
 */
public class UseSchemaRef extends MetadataElement {
	static String revision = "$Revision$";

	
	/**
	 * Only the name is read. Children are skipped until the first end element, so nested child
	 * elements would end the skip early.
	 */
	final void readFrom(XMLStreamReader reader) throws XMLStreamException {
		name = reader.getAttributeValue(null, NAME_ATTR);

		// skip the element's contents
		int event = reader.next();
		while (event != XMLStreamConstants.END_ELEMENT) {
			event = reader.next();
		}
	}

}
