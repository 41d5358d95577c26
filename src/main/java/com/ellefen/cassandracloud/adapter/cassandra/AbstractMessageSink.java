/*
 * Declares the write side of a native connection: subclasses encode credential, token,
 * challenge-answer, startup and query requests into the output buffer captured at construction,
 * each tagged with a stream id, with flush declared separately.
 */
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
		// Fetched once here, so a sink stays bound to this connection's output for its whole life.
		sender = socket.getOutput();
	}

	public abstract void sendCredentials(String user, String password, int streamId);

	public abstract void sendKerberosToken(String servicePrincipal, String loginContext, int streamId)
	throws UtilException;

	public abstract void answerChallenge(byte[] challenge, int streamId)
	throws UtilException;

	public abstract void sendStartup(int streamId);

	public abstract void sendQuery(String query, short consistency, int streamId, byte[] pagingState, int fetchSize);

	public abstract void sendQuery(String query, short consistency, int streamId, byte[] pagingState, int fetchSize, byte[][] values);

	public abstract void flush();
}
