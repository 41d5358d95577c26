/*
 * Builds the inherited frame writer for the connection, then sets its protocol version field to 4.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary4;

import com.ellefen.cassandracloud.adapter.cassandra.binary3.FrameWriter;
import com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection;

public class ProtocolV4Frame extends FrameWriter{

	public ProtocolV4Frame(NativeConnection connection) {
		super(connection);
		protocolVersion = 0x04;
	}
	
}
