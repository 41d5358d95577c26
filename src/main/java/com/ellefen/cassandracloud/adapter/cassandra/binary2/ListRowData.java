/*
 * Decodes a list column: execute loads the blob and decodes each element in order with the
 * column's codec, and getValue then hands the elements out one by one.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ColumnDescriptor;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.ProtocolSession;

public class ListRowData extends AbstractResultBuffer {

	private Object[] values = EMPTY_ARGS;
	public static final int STATE_FIRST = 0;
	public static final int STATE_SECOND = 1;
	public static final int STATE_THIRD = 2;
	
	private int index;
	Codec codec;

	public ListRowData(ProtocolSession session, ColumnDescriptor element) {
		super(session);
		codec = element.getDataType();
	}

	@Override
	public int execute(InputBuffer stream, ColumnDescriptor element,
			boolean lazy) throws DriverException {
		write(stream);
		if (bytes == null) {
			return 0;
		}

		index = 0;
		if (0 != length) {
			// The array only grows and is reused across rows, so entries past length may hold
			// values from an earlier, longer row.
			if (values.length < length) {
			    values = new Object[length];
			}
			for (int i = 0; i < length; i++) {
				// Each decode reads from this buffer at position and advances it past the element.
				values[i] = codec.decode(this);
			}
		}
		return length;
	}

	@Override
	public Object getValue() {
		// execute resets index to 0; each call returns the next decoded element.
		return values[index++];
	}
}
