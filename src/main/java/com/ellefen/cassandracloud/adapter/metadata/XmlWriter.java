/*
 * Wraps a StAX XMLStreamWriter and tracks nesting depth so each start and end tag goes on its own
 * line, tab-indented by depth. startDocument must come first, since it creates the writer, and
 * finishDocument last; attribute calls must follow startElement or writeEmptyElement directly, as
 * StAX attaches attributes only to the latest open tag. Subclasses such as DatabaseWriter build
 * documents from these calls and wrap XMLStreamException through errors.
 */
package com.ellefen.cassandracloud.adapter.metadata;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.adapter.Listener;

/**
 * XmlWriter is a helper class that simplifies the writing of metadata
 * XML documents.
 * 
 */
public abstract class XmlWriter {
	static String revision = "$Revision$";

	/**
	 * Indentations to place within the xml, one per document depth.
	 */
	private final static String[] INDENTS = { "\n", "\n\t", "\n\t\t", "\n\t\t\t", "\n\t\t\t\t",
			"\n\t\t\t\t\t", "\n\t\t\t\t\t\t", "\n\t\t\t\t\t\t\t" };

	/**
	 * Underlying writer of the xml document.
	 */
	protected XMLStreamWriter writer;

	/**
	 * The current document depth.
	 */
	private int depth;

	/**
	 * Error factory that wraps write failures.
	 */
	protected final ErrorFactory errors;

	public XmlWriter(ErrorFactory errors) {
		this.errors = errors;
	}

	public void startDocument(OutputStream out) throws XMLStreamException {
		writer = Listener.createOutputFactory().createXMLStreamWriter(out, "UTF-8");
		writer.writeStartDocument();
	}

	public void setDefaultNamespace(String namespace) throws XMLStreamException {
		writer.setDefaultNamespace(namespace);
	}

	public void writeNamespace(String prefix, String namespace)
			throws XMLStreamException {
		writer.writeNamespace(prefix, namespace);
	}

	public void startElement(String name) throws XMLStreamException {
		// INDENTS[depth] prefixes the tag with a newline and depth tabs; the array holds eight
		// entries, so opening a ninth nested level throws ArrayIndexOutOfBoundsException.
		writer.writeCharacters(INDENTS[depth]);
		writer.writeStartElement(name);
		depth++;
	}

	/**
	 * Closes without a newline, keeping a text element on one line, as in
	 * <ConfigOptions>text</ConfigOptions>.
	 */
	public void endElementInline() throws XMLStreamException {
		depth--;
		writer.writeEndElement();
	}

	public void endElement() throws XMLStreamException {
		// Depth drops before indenting so the end tag lines up with its start tag.
		depth--;
		writer.writeCharacters(INDENTS[depth]);
		writer.writeEndElement();
	}

	public void writeEmptyElement(String name) throws XMLStreamException {
		writer.writeCharacters(INDENTS[depth]);
		// Depth is unchanged because an empty element has no children.
		writer.writeEmptyElement(name);
	}

	public void addAttribute(String name, String value)
			throws XMLStreamException {
		writer.writeAttribute(name, value);
	}

	public void addQualifiedAttribute(String prefix, String namespaceURI,
			String key, String value) throws XMLStreamException {
		writer.writeAttribute(prefix, namespaceURI, key, value);
	}

	public void addBooleanAttribute(String prefix, String namespaceURI,
			String key, boolean value) throws XMLStreamException {
		String v = (value ? "true" : "false");
		writer.writeAttribute(prefix, namespaceURI, key, v);
	}

	public void addIntAttribute(String prefix, String namespaceURI,
			String key, int value) throws XMLStreamException {
		String v = Integer.toString(value);
		writer.writeAttribute(prefix, namespaceURI, key, v);
	}

	public void addIntAttribute(String key, int value)
			throws XMLStreamException {
		String v = Integer.toString(value);
		writer.writeAttribute(key, v);
	}

	public void addBooleanAttribute(String key, boolean value) throws XMLStreamException {
		String v = (value ? "true" : "false");
		writer.writeAttribute(key, v);
	}

	public void writeText(String text) throws XMLStreamException {
		writer.writeCharacters(text);
	}

	public void finishDocument() throws XMLStreamException {
		writer.writeEndDocument();
		writer.flush();
		// XMLStreamWriter.close does not close the OutputStream passed to startDocument; the
		// caller still owns it.
		writer.close();
	}
}
