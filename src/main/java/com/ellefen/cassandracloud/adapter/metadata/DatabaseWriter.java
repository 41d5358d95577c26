package com.ellefen.cassandracloud.adapter.metadata;

import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.adapter.schematool.Schema;
import com.ellefen.cassandracloud.sql.DriverException;

import static com.ellefen.cassandracloud.adapter.metadata.MetadataElement.*;

import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * DatabaseWriter is a specialized XML document writer that writes out two
 * levels in one document - the user with its schemas and then the map with
 * its options and schema view.
 * 
 */
public class DatabaseWriter extends XmlWriter {
	static String revision = "$Revision$";

	public DatabaseWriter(ErrorFactory errors) {
		super(errors);
	}

	/**
	 * Writes a database document.
	 * 
	 * @param type
	 *            type of metadata/schema.
	 * @param userName
	 *            name of the user.
	 * @param defaultSchema
	 *            the default schema of the user.
	 * @param sessionOptions
	 *            session options, may be null or empty.
	 * @param configOptions
	 *            config options, may be null or empty.
	 * @param schemas
	 *            schemas of the schema view, may be null or empty.
	 * @param out
	 *            the stream to write to.
	 * @throws DriverException
	 */
	public void writeDatabase(String type, String userName,
			String defaultSchema, String sessionOptions, String configOptions,
			List<Schema> schemas, OutputStream out) throws DriverException {
		// Any XML failure, including one raised by a schema's writeXml, is wrapped into a
		// DriverException.
		try {
			// start the document and write to root element
			startDocument(out);
			startElement(DATABASE_TAG);
			// The namespace is declared right after the root start tag, while attributes and
			// namespaces can still be written.
			writeNamespace(null, CONFIG_NAMESPACE);
			addIntAttribute(VERSION_ATTR, SCHEMA_VIEW_VERSION);

			// write the user that the schema will come from
			writeUser(userName, defaultSchema);
			
			// write the metadata view that the user provided
			writeMap(defaultSchema, type, sessionOptions, configOptions, schemas);
			
			// finish off
			endElement();
			finishDocument();
		} catch (XMLStreamException e) {
			throw errors.wrapException(e);
		}
	}

	/**
	 * Two UseSchema entries are written: the default schema first, then PUBLIC. Reading the
	 * document back without a defaultSchema attribute would pick the first one.
	 */
	private final void writeUser(String name, String defaultSchema)
			throws XMLStreamException {
		startElement(USER_TAG);

		addAttribute(NAME_ATTR, name);
		addAttribute(DEFAULT_SCHEMA_ATTR, defaultSchema);

		// Each addAttribute call attaches to the empty element written just before it, so the
		// order must be kept.
		writeEmptyElement(USE_SCHEMA_TAG);
		addAttribute(NAME_ATTR, defaultSchema);
		writeEmptyElement(USE_SCHEMA_TAG);
		addAttribute(NAME_ATTR, "PUBLIC");

		endElement();
	}

	private final void writeMap(String name, String type,
			String sessionOptions, String configOptions, List<Schema> schemas)
			throws XMLStreamException {
		startElement(MAP_TAG);
		addAttribute(NAME_ATTR, name);
		addAttribute(TYPE_ATTR, type);
		// Null or empty options are left out entirely rather than written as empty elements.
		if (configOptions != null && configOptions.length() > 0) {
			startElement(CONFIG_OPTIONS_TAG);
			writeText(configOptions);
			// Ends inline because the element holds only text; an indented close tag would add
			// whitespace to the text content.
			endElementInline();
		}

		if (sessionOptions != null && sessionOptions.length() > 0) {
			startElement(SESSION_OPTIONS_TAG);
			writeText(sessionOptions);
			endElementInline();
		}
		
		// The schema view is written only when schemas exist. Each schema writes itself through
		// this writer at the current depth.
		if (schemas != null && schemas.size() > 0) {
			startElement(SCHEMA_VIEW_TAG);
			addIntAttribute(VERSION_ATTR, SCHEMA_VIEW_VERSION);
			for (Schema schema: schemas) {
				schema.writeXml(this);
			}
			endElement();
		}
		
		endElement();
	}
}
