package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.sql.DriverException;

public class ProtocolVersionException extends DriverException {

	private byte serverVersion;

    /**
      * Constructs the exception from the client and server protocol versions.
      *
      * @param cversion the client version.
      * @param sversion the server version.
     */
    public ProtocolVersionException(byte cversion, byte sversion) {
        // SQLSTATE 08001 is passed with an error code of 0.
        super(null, "The request was submitted using a protocol version of " + (cversion & 127) + ", but the server reply indicated a protocol version of " + (sversion & 127), "08001", 0);
		// Masking with 127 clears the high bit of the reported version, so 0x84 becomes 4.
		serverVersion = (byte) (sversion & 127);
	}

	final byte getServerVersion() {
		return serverVersion;
	}
}
