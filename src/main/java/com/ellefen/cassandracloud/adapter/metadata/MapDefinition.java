package com.ellefen.cassandracloud.adapter.metadata;

import com.ellefen.cassandracloud.adapter.AdapterProvider;
import com.ellefen.cassandracloud.adapter.schematool.Schema;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The schema map of a database as read from its config file: the adapter, the connection string
 * the map was created with, the config options and the mapped schemas.
 */
public class MapDefinition extends MetadataElement {

	static String revision = "$Revision$";

	private String adapterName;
	/**
	 * Empty rather than null when the element is absent, so these two getters never return null.
	 * adapterName is null when the type attribute is missing.
	 */
	private String connectionString = "";
	private String configOptions = "";
	private final ArrayList<Schema> schemas = new ArrayList<Schema>();

	/**
	 * Reads the Map element (or, in a version 1 file, the Schema element) the reader is
	 * positioned on, up to its end tag.
	 */
	final void read(String schemaSetName, XMLStreamReader reader, AdapterProvider provider)
			throws XMLStreamException {
		name = reader.getAttributeValue(null, NAME_ATTR);
		adapterName = reader.getAttributeValue(null, TYPE_ATTR);
		// Each child handler has to leave the reader on its child's end tag. Then the first
		// END_ELEMENT this loop sees belongs to the Map element itself.
		int event = reader.next();
		while (event != XMLStreamReader.END_ELEMENT) {
			if (event == XMLStreamReader.START_ELEMENT) {
				String tag = reader.getLocalName();
				if (CONFIG_OPTIONS_TAG.equals(tag)) {
					configOptions = readElementText(reader);
				} else if (SESSION_OPTIONS_TAG.equals(tag)) {
					connectionString = readElementText(reader);
				} else {
					// Any child other than the two option tags is checked against SCHEMA_VIEW_TAG
					// and then read as the schema view.
					requireStartElement(reader, SCHEMA_VIEW_TAG);
					readSchemaView(reader, provider);
				}
			}
			event = reader.next();
		}
	}

	private void readSchemaView(XMLStreamReader reader, AdapterProvider provider) throws XMLStreamException {
		int event = reader.next();
		while (event != XMLStreamReader.END_ELEMENT) {
			if (event == XMLStreamReader.START_ELEMENT) {
				requireStartElement(reader, MAPPED_SCHEMA_TAG);
				Schema schema = new Schema(reader.getAttributeValue(null, NAME_ATTR), null, true);
				schema.readTables(reader, provider);
				schemas.add(schema);
			}
			event = reader.next();
		}
	}

	public String getAdapterName() {
		return adapterName;
	}

	public String getConnectionString() {
		return connectionString;
	}

	public String getConfigOptions() {
		return configOptions;
	}

	/**
	 * Returns the live list, so changes made by callers change this definition.
	 */
	public ArrayList<Schema> getSchemas() {
		return schemas;
	}
}
