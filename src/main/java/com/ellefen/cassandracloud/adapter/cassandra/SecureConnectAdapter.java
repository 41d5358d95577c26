package com.ellefen.cassandracloud.adapter.cassandra;

/**
 * Tells the TLS socket to the SNI proxy which node to reach: the name it presents is the first
 * contact point of the metadata service.
 */
public class SecureConnectAdapter {

	private final SecureConnectMetaData metaData;

	public SecureConnectAdapter(SecureConnectMetaData metaData) {
		this.metaData = metaData;
	}

	public String getServerName() {
		// The list must hold at least one contact point; only the first is used.
		return metaData.getContactPoints().get(0);
	}
}
