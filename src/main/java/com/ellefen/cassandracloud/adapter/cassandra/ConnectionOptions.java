/*
 * Read-only view of the connect settings: server address and port, socket linger, login identity,
 * fetch size, read and write consistency, and TLS key and trust store settings or a secure connect
 * bundle.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

/**
 * The connect options the socket and the protocol sessions read; CassandraOptions parses them.
 */
public interface ConnectionOptions {

	String getServerName();

	int getPortNumber();

	int getTcpSocketLinger();

	String getUserId();

	String getPassword();

	String getServicePrincipalName();

	String getLoginConfigName();

	int getNativeFetchSize();

	short getReadConsistency();

	short getWriteConsistency();

	String getEncryptionMethod();

	/**
	 * Boxed, unlike the primitive getters, so an implementation can return null for it.
	 */
	Boolean getValidateServerCertificate();

	String getHostnameInCertificate();

	String getKeyStore();

	String getKeyStorePassword();

	String getKeyPassword();

	String getTrustStore();

	String getTrustStorePassword();

	String getSecureConnectBundle();
}
