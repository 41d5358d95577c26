package com.ellefen.cassandracloud.adapter.cassandra.binary4;

import com.ellefen.cassandracloud.adapter.cassandra.binary3.FrameWriter;
import com.ellefen.cassandracloud.adapter.cassandra.network.Connection2;

/**
 * Request writer that stamps frames with protocol version 4.
 */
public class ProtocolV4Frame extends FrameWriter{

	public ProtocolV4Frame(Connection2 connection2) {
		super(connection2);
		protocolVersion = 0x04;
	}
	
}
