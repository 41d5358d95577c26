package com.ellefen.jdbc.cassandracloud;

/**
 * What the connected server says about itself.
 */
public class ServerInfo {
	private final String versionString;

	ServerInfo(String versionString) {
		// The text is kept as the server gave it; nothing here parses it.
		this.versionString = versionString;
	}

	public String getVersionString() {
		return versionString;
	}
}
