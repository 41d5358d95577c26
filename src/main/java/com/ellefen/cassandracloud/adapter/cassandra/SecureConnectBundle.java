/*
 * Opens the bundle zip once in the constructor, parsing config.json and keeping every other
 * entry's bytes in memory, so the getters need no file access. The store getters return entry
 * names to look up in getMemoryStore, not file paths.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.cassandra.network.ConnectionContext;
import com.ellefen.cassandrautil.MemoryStore;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * A secure connect bundle: a zip whose config.json names the metadata service (host, port) and
 * the passwords of the key store identity.jks and the trust store trustStore.jks, which are kept
 * in a MemoryStore under those names.
 */
public class SecureConnectBundle {

	static final String KEY_STORE = "identity.jks";
	static final String TRUST_STORE = "trustStore.jks";

	private final MemoryStore memoryStore = new MemoryStore();
	private final JSONObject config;

	public SecureConnectBundle(String bundlePath, ConnectionContext context) throws Exception {
		JSONObject json = null;
		try (ZipFile zip = new ZipFile(bundlePath)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
				ZipEntry entry = e.nextElement();
				byte[] content = zip.getInputStream(entry).readAllBytes();
				// The name must match exactly, so a config.json inside a folder of the zip would
				// be stored as an ordinary entry.
				if (entry.getName().equals("config.json")) {
					json = new JSONObject(new String(content, StandardCharsets.UTF_8));
				} else {
					memoryStore.put(entry.getName(), content);
				}
			}
		}
		// Without config.json there is no host, port or store password to read.
		if (json == null) {
			throw context.getErrorFactory().createConnectionError("The secure connect bundle has no config.json");
		}
		config = json;
	}

	public String getHost() {
		// optString gives an empty string for an absent key, so a missing host or port yields
		// empty text rather than null.
		return config.optString("host");
	}

	public String getPort() {
		return config.optString("port");
	}

	public String getKeyStore() {
		return KEY_STORE;
	}

	public String getKeyStorePassword() {
		return config.optString("keyStorePassword");
	}

	public String getTrustStore() {
		return TRUST_STORE;
	}

	public String getTrustStorePassword() {
		return config.optString("trustStorePassword");
	}

	public MemoryStore getMemoryStore() {
		return memoryStore;
	}
}
