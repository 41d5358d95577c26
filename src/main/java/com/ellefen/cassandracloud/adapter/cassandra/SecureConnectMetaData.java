/*
 * Fetches connection metadata over HTTPS from a metadata service and extracts the SNI proxy host
 * and port plus the list of contact points. Both constructors set up the error factory, tracer and
 * logger, then call fetchMetaData at once. fetchMetaData builds an SSL context from the store
 * properties, reads the whole response as text and hands it to parseMetaData, which fills host,
 * port and contactPoints. A constructed object therefore holds parsed values, and a failure
 * surfaces from the constructor as a connection error.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.cassandra.network.ConnectionContext;
import com.ellefen.cassandracloud.sql.lib.DebugTracer;
import com.ellefen.cassandrautil.MemoryStore;
import com.ellefen.cassandrautil.SSLContextFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureConnectMetaData {
	private String host;
	private int port;
	private List<String> contactPoints;
	private CassandraErrorFactory errorFactory;
	private final ConnectionContext connectionContext;
	private final DebugTracer tracer;
	private final Logger logger;
	private final MemoryStore memoryStore;

	private static final String CONTACT_INFO_KEY = "contact_info";
	private static final String SNI_PROXY_ADDRESS_KEY = "sni_proxy_address";
	private static final String CONTACT_POINTS_KEY = "contact_points";
	
	/**
	 * Copies the bundle's trust and key store settings into the property names passed to
	 * SSLContextFactory, and keeps the bundle's memory store. The error factory and tracer are set
	 * before fetchMetaData because its catch and finally blocks use them.
	 */
	public SecureConnectMetaData(SecureConnectBundle options, ConnectionContext connectionContext) throws Exception {
		this.memoryStore = options.getMemoryStore();
		this.connectionContext = connectionContext;
		this.errorFactory = connectionContext.getErrorFactory();
		this.tracer = this.connectionContext.getConnectionInfo();
		this.logger = connectionContext.getLogger();
		Properties props = new Properties();
		props.put("TRUSTSTORE", options.getTrustStore());
		props.put("TRUSTSTOREPASSWORD", options.getTrustStorePassword());
		props.put("KEYSTORE", options.getKeyStore());
		props.put("KEYSTOREPASSWORD", options.getKeyStorePassword());
		fetchMetaData(props, options.getHost(), options.getPort());
	}

	/**
	 * Uses the caller's properties as they are, with no memory store. The integer port is turned
	 * into text for the URL.
	 */
	public SecureConnectMetaData(Properties properties, String host, int port, ConnectionContext connectionContext) throws Exception {
		this.memoryStore = null;
		this.connectionContext = connectionContext;
		this.errorFactory = connectionContext.getErrorFactory();
		this.tracer = this.connectionContext.getConnectionInfo();
		this.logger = connectionContext.getLogger();
		fetchMetaData(properties, host, String.valueOf(port));
	}

	/**
	 * Requests the metadata document from the metadata service over HTTPS and parses it.
	 */
	private final void fetchMetaData(Properties properties, String host, String port) {
		final String NAME = "CassandraSecureConnectMetaData::connectAndRetrieveMetaData()";
		String response = null;

		try {
			HttpsURLConnection conn;
			DebugTracer tracer = this.connectionContext.getConnectionInfo();
			if (tracer.isEnabled()) {
				tracer.enter(NAME);
			}

			// Adds the memory store into the Properties object supplied. With the bundle
			// constructor it sits beside the store entries when the SSL context is created.
			if(this.memoryStore!=null) {
				properties.put("__MEMORYSTORE", this.memoryStore);
			}

			SSLContext sslContext = SSLContextFactory.create(true, properties);
			
			URL metadataServiceUrl = new URL(String.format("https://%s:%s/metadata", host, port));

			if (tracer.isEnabled()) {
				tracer.trace("metadataServiceUrl", metadataServiceUrl.toString());
			}
			conn = (HttpsURLConnection) metadataServiceUrl.openConnection();
			conn.setSSLSocketFactory(sslContext.getSocketFactory());
			conn.setRequestMethod("GET");
			// The Host request header is set to localhost whatever host the URL names.
			conn.setRequestProperty("host", "localhost");
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			// Lines are joined with no separator. For JSON this is harmless because line breaks
			// between tokens are only whitespace.
			response = reader.lines().collect(Collectors.joining());
			if (tracer.isEnabled()) {
				tracer.trace("response", response);
			}
			parseMetaData(response);
		} catch (Exception ex) {
			// Every failure in the try block becomes a new connection error carrying only the
			// original message text. This includes connection errors already raised by
			// parseMetaData.
			throw this.errorFactory.createConnectionError("Failed to retrieve secure connect metadata. Error was " + ex.getMessage());
		} finally {
			// Uses the tracer field, since the local tracer declared in the try block is out of
			// scope here. It logs on success and on failure alike.
			tracer.log(Level.FINE, "CassandraSecureConnectMetaData.connectAndRetrieveMetaData");
		}
	}

	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	public List<String> getContactPoints() {
		return contactPoints;
	}
	
	/**
	 * Reads the SNI proxy address and the contact points from the metadata document.
	 */
	private final void parseMetaData(String data) {
		JSONObject metaData;
		try {
			metaData = new JSONObject(data);
		}
		catch (JSONException e) {
			RuntimeException ex = errorFactory.createConnectionError("An error occurred attempting to deserialize the metadata.");
			ex.initCause(e);
			throw ex;
		}
		// opt yields null for a missing key, so a missing field and a field of the wrong type both
		// reach throwMissingField. That method always throws, so each cast below is reached only
		// with the expected type.
		Object holderObj = metaData.opt(CONTACT_INFO_KEY);
		if (!(holderObj instanceof JSONObject)) {
			throwMissingField(CONTACT_INFO_KEY);
		}
		JSONObject contactInfoHolder = (JSONObject)holderObj;
		holderObj = contactInfoHolder.opt(SNI_PROXY_ADDRESS_KEY);
		if (!(holderObj instanceof String)) {
			throwMissingField(SNI_PROXY_ADDRESS_KEY);
		}
		String address = (String)holderObj;
		// The address is split at its last colon, and only the text after it is the port:
		// proxy:30443 gives host proxy and port 30443. With no colon, substring throws an index
		// exception, which the catch in fetchMetaData turns into a connection error.
		this.host = address.substring(0, address.lastIndexOf(':'));
		try {
			this.port = Integer.parseInt(address.substring(address.lastIndexOf(':')+1));
		}
		catch (NumberFormatException ex) {
			throw this.errorFactory.createConnectionError("MetaData field "+SNI_PROXY_ADDRESS_KEY+" does not contain a valid port");
		}
		holderObj = contactInfoHolder.opt(CONTACT_POINTS_KEY);
		if (!(holderObj instanceof JSONArray)) {
			throwMissingField(CONTACT_POINTS_KEY);
		}
		JSONArray contactPointsStr = (JSONArray)holderObj;
		Iterator<Object> it = contactPointsStr.iterator();
		// A fresh list is built on each parse. Each array element is stored through its toString,
		// so numbers become text, and an empty array gives an empty list.
		this.contactPoints = new ArrayList<String>();
		while(it.hasNext()) {
			Object next = it.next();
			contactPoints.add(next.toString());
		}
	}

	/**
	 * Never returns normally; callers use it as a throw instead of falling through.
	 */
	private final void throwMissingField(String fieldName) {
		throw this.errorFactory.createConnectionError("MetaData is missing the expected field '"+fieldName+"'");
	}
}
