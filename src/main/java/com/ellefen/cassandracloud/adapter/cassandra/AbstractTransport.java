package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;

/**
 * Base for protocol readers; both input handles start out as the connection's input buffer.
 */
public abstract class AbstractTransport {

	public InputBuffer stream;
	public InputBuffer channel;

	public AbstractTransport(NativeConnection socket) {
		// Both fields refer to the same buffer until a subclass replaces one of them.
		channel = stream = socket.createInputBuffer();
	}

	public abstract void throwProtocolError();

	public abstract void stop();

	public abstract void flush();

	public abstract int readHeader();

	public abstract String readText();
}
