package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection;
import com.ellefen.cassandracloud.adapter.cassandra.network.OutputBuffer;
import com.ellefen.cassandrautil.UtilException;

/**
 * Base for protocol writers; holds the connection's output buffer.
 */
public abstract class AbstractMessageSink {

	protected OutputBuffer sender;

	public AbstractMessageSink(NativeConnection socket) {
		// Subclasses write through this buffer; flush pushes out what has been queued.
		sender = socket.getOutput();
	}

	public abstract void sendHeader(String key, String value, int type);

	public abstract void sendRequest(String channel, String method, int id)
	throws UtilException;

	public abstract void sendBytes(byte[] b, int size)
	throws UtilException;

	public abstract void sendOpcode(int opcode);

	public abstract void sendData(String name, short flags, int size, byte[] b, int len);

	public abstract void sendData(String name, short flags, int size, byte[] b, int len, byte[][] values);

	public abstract void flush();
}
