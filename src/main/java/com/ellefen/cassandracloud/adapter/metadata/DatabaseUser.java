/*
 * Reads a User element's name, default schema and UseSchema children from a StAX reader, then
 * returns them, falling back to the first used schema when no default was given.
 */
package com.ellefen.cassandracloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * DatabaseUser holds the schemas used by a connection and its default
 * schema.
 * 
 */
public class DatabaseUser extends MetadataElement {
	static String revision = "$Revision$";

	private UseSchemaRef[] useSchemas;
	private String defaultSchema;

	/**
	 * The reader must sit on the User start element; the loop stops at the first END_ELEMENT it
	 * meets, which is the User's own because each UseSchemaRef.readFrom consumes its child up to
	 * an end tag, and a child other than UseSchema makes require throw XMLStreamException.
	 */
	final void readFrom(XMLStreamReader reader) throws XMLStreamException {
		name = reader.getAttributeValue(null, NAME_ATTR);
		defaultSchema = reader.getAttributeValue(null, DEFAULT_SCHEMA_ATTR);
		ArrayList<UseSchemaRef> tables = new ArrayList<UseSchemaRef>();

		// iterate thru the xml building up the object model
		int event = reader.next();
		while (event != XMLStreamConstants.END_ELEMENT) {
			switch (event) {
			case XMLStreamConstants.START_ELEMENT:
				requireStartElement(reader, USE_SCHEMA_TAG);
				UseSchemaRef table = new UseSchemaRef();
				table.readFrom(reader);
				tables.add(table);
				break;
			default:
			}

			event = reader.next();
		}

		useSchemas = new UseSchemaRef[tables.size()];
		tables.toArray(useSchemas);
	}

	public UseSchemaRef[] getUseSchemas() {
		return useSchemas;
	}

	public void setUseSchemas(UseSchemaRef[] schemas) {
		useSchemas = schemas;
	}

	/**
	 * useSchemas is null until readFrom or setUseSchemas runs, so this and getDefaultSchema need
	 * one of them first.
	 */
	public int getUseSchemaCount() {
		return useSchemas.length;
	}

	public UseSchemaRef getUseSchema(int pos) {
		return useSchemas[pos];
	}

	public void setDefaultSchema(String schema) {
		defaultSchema = schema;
	}

	public String getDefaultSchema() {
		if (defaultSchema != null)
			return defaultSchema;
		// With no defaultSchema attribute the first UseSchema name is used; an empty list gives
		// null.
		return useSchemas.length > 0 ? useSchemas[0].getName() : null;
	}
}
