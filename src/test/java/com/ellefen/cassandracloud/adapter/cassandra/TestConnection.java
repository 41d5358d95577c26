/*
 * Test double implementing both ConnectionOptions and ConnectionContext, so one object configures
 * a NativeConnection and serves as its context. Its fields start at the test Cassandra's system
 * properties and the cassandra/cassandra login, and tests change them directly before connecting.
 * open returns a session ready for queries by calling create, startup and authenticate in that
 * order.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.LimitCounter;
import com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection;
import com.ellefen.cassandracloud.adapter.cassandra.network.ConnectionContext;
import com.ellefen.cassandracloud.sql.lib.DebugTracer;

import java.util.logging.Logger;

/**
 * Connect options and connection context for protocol tests; setters chain.
 */
class TestConnection implements ConnectionOptions, ConnectionContext {

	String host = System.getProperty("cassandra.host", "127.0.0.1");
	int port = Integer.getInteger("cassandra.port", 19042);
	String user = "cassandra", password = "cassandra";
	/**
	 * Left at 0 unless a test sets it, such as 10 for paging or 100 in the v2 test.
	 */
	int fetchSize;
	final Logger logger = Logger.getLogger("test");

	/** A connection of the given protocol version, logged in. */
	static CassandraProtocol open(TestConnection options, int version) {
		CassandraProtocol protocol = CassandraProtocol.create(options.connect(version), options);
		protocol.startup();
		// authenticate receives whatever auth type startup left, which is 0 when the server
		// answers READY.
		protocol.authenticate(protocol.getAuthType(), options);
		return protocol;
	}

	NativeConnection connect(int version) {
		// The protocol version is narrowed to a byte for the connection.
		return new NativeConnection(this, (byte) version, 10000);
	}

	public String getServerName() { return host; }
	public int getPortNumber() { return port; }
	public int getTcpSocketLinger() { return -1; }
	public String getUserId() { return user; }
	public String getPassword() { return password; }
	public String getServicePrincipalName() { return ""; }
	public String getLoginConfigName() { return ""; }
	public int getNativeFetchSize() { return fetchSize; }
	/**
	 * Reads and writes both use ONE, which the v2 test sees on the wire as 1.
	 */
	public short getReadConsistency() { return CassandraProtocol.ONE; }
	public short getWriteConsistency() { return CassandraProtocol.ONE; }
	public String getEncryptionMethod() { return ""; }
	public Boolean getValidateServerCertificate() { return true; }
	public String getHostnameInCertificate() { return ""; }
	public String getKeyStore() { return ""; }
	public String getKeyStorePassword() { return ""; }
	public String getKeyPassword() { return ""; }
	public String getTrustStore() { return ""; }
	public String getTrustStorePassword() { return ""; }
	public String getSecureConnectBundle() { return ""; }

	/**
	 * Each call returns a new builder or array; nothing is pooled between calls.
	 */
	public StringBuilder getStringBuilder() { return new StringBuilder(); }
	public byte[] getByteBuffer(int length) { return new byte[length]; }
	public char[] getCharBuffer(int length) { return new char[length]; }
	public Logger getLogger() { return logger; }
	public DebugTracer getConnectionInfo() { return new DebugTracer(logger); }
	/**
	 * Returns 4 whatever version connect was given.
	 */
	public int getVersion() { return 4; }
	/**
	 * The options and the context are the same object.
	 */
	public ConnectionOptions getConfig() { return this; }
	public void reset() { }
	public CassandraErrorFactory getErrorFactory() { return new CassandraErrorFactory(logger); }
	public LimitCounter getConnection() { return null; }
}
