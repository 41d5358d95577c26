package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.sql.DriverException;

import java.util.Objects;

/**
 * Decoder of one native type. A value is read from the response being received (AbstractTransport)
 * or from a buffered collection value (ProtocolHandler), and appendTo renders it as CQL-like text.
 * The defaults serve the codecs that do not override them.
 */
public abstract class Codec {

	/**
	 * Only stored and returned here; none of the base decoders read it.
	 */
	private boolean list;

	/**
	 * Reads one [bytes] value; a codec without a stream reader reports a protocol error.
	 */
	public Object decode(AbstractTransport transport) throws DriverException {
		transport.throwProtocolError();
		// Reached only if throwProtocolError returns without throwing.
		return null;
	}

	public Object decode(ProtocolHandler handler) throws DriverException {
		throw CassandraErrorFactory.createProtocolError();
	}

	/**
	 * Reads member position (1-based) of a composite value; first says a new value starts.
	 */
	public Object decode(AbstractTransport transport, int position, boolean first) throws DriverException {
		// Codecs without members ignore position and first and read one whole value.
		return decode(transport);
	}

	public boolean valuesEqual(Object first, Object second) {
		return Objects.equals(first, second);
	}

	public void appendTo(AbstractTransport transport, StringBuilder sb) {
		// Renders through the one-argument stream decode, so a codec that overrides only that
		// method still prints.
		Object value = decode(transport);
		sb.append(value == null ? "null" : value);
	}

	/**
	 * The value as text, or null for a null value.
	 */
	public String formatValue(AbstractTransport transport) throws DriverException {
		StringBuilder sb = new StringBuilder();
		appendTo(transport, sb);
		// An empty rendering becomes null, so an empty text value also comes back as null.
		return sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * Parses the type arguments that start at index of typeDesc and returns the index after them.
	 */
	public int parseTypes(String typeDesc, int index) {
		// Scalar types take no arguments, so nothing is consumed.
		return index;
	}

	public void addArgument(Codec member) {
	}

	public boolean isList() {
		return list;
	}

	public void setList(boolean list) {
		this.list = list;
	}

	/** A frozen value is sent as the unfrozen one is, so decoding keeps no flag for it. */
	public void setFrozen(boolean frozen) {
	}
}
