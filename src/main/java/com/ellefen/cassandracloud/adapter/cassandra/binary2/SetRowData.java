/*
 * Decodes a set column into values the way ListRowData does; when built lazy, getValue interleaves
 * each decoded value with its position.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ColumnDescriptor;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.ProtocolSession;

public class SetRowData extends AbstractResultBuffer {

	private Object[] values = EMPTY_ARGS;
	private Object[] lazyValues = EMPTY_ARGS;
	public static final int STATE_FIRST = 0;
	public static final int STATE_SECOND = 1;
	public static final int STATE_THIRD = 2;
	private int index;
	private int limit;
	Codec codec;
	boolean lazy;

	public SetRowData(ProtocolSession session, ColumnDescriptor element, boolean lazy) {
		super(session);
		codec = element.getDataType();
		this.lazy = lazy;
	}

	@Override
	public int execute(InputBuffer stream, ColumnDescriptor element,
		boolean lazy) throws DriverException {
		write(stream);
		if (bytes == null) {
			return 0;
		}
		index = 0;
		// The lazy flag given to the constructor decides the mode; the execute argument is not
		// consulted.
		limit = this.lazy ? 0 : Integer.MAX_VALUE;

		if (0 != length) {
			if (values.length < length) {
				values = new Object[length];
			}
			if (this.lazy && lazyValues.length < length) {
				lazyValues = new Object[length];
				limit = 0;
			}
			for (int i = 0; i < length; i++) {
				values[i] = codec.decode(this);
				if (this.lazy) {
					// Stores the element's position as a boxed Integer.
					lazyValues[i] = i;
				}
			}
		}
		return length;
	}

	@Override
	public Object getValue() {
		// Non-lazy, limit is MAX_VALUE, so values come in order. Lazy, limit starts at 0, giving
		// values[0], lazyValues[0] (0), values[1], lazyValues[1] (1), and so on.
		if (index <= limit) {
			return values[index++];
		}
		return lazyValues[limit++];
	}
}
