/*
 * Stand-in for the cloud metadata service that a secure connect bundle names (the real service
 * cannot be had here), written from its caller, adapter/cassandra/SecureConnectMetaData: an HTTPS
 * server on 127.0.0.1 that asks for the client's certificate and answers GET /metadata with the
 * JSON that the caller reads, {"contact_info":{"sni_proxy_address":"HOST:PORT",
 * "contact_points":[NODE]}}, where HOST:PORT is the test Cassandra's TLS native port. Started
 * with no address, it answers 503 like a service that is down. The integration tests start it
 * in-process (it is compiled with them); by hand:
 *   java stubs/src/com/ellefen/stubs/MetadataService.java PORT KEYSTORE PASSWORD TRUSTSTORE [HOST:PORT]
 */
package com.ellefen.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class MetadataService {

	/** The node name given as contact point; the client sends it as SNI name. */
	public static final String NODE = "6bd2d1a2-4e1c-4b8e-9d5a-1f0c3a7e2b90";

	/**
	 * Serves on the port (0: a free one) until stopped. The server's key and the clients' trusted
	 * certificates come from JKS stores sharing one password.
	 */
	public static HttpsServer start(int port, String keyStore, String password, String trustStore, String proxyAddress) throws Exception {
		char[] pass = password.toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(load(keyStore, pass), pass);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(load(trustStore, pass));
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls) {
			public void configure(HttpsParameters params) {
				SSLParameters ssl = tls.getDefaultSSLParameters();
				ssl.setNeedClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/metadata", exchange -> {
			String json = proxyAddress == null ? "{\"message\":\"service unavailable\"}"
					: "{\"contact_info\":{\"sni_proxy_address\":\"" + proxyAddress + "\",\"contact_points\":[\"" + NODE + "\"]}}";
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(proxyAddress == null ? 503 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static KeyStore load(String file, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, password);
		}
		return store;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3], args.length > 4 ? args[4] : null);
		System.out.println("metadata service on https://127.0.0.1:" + args[0] + "/metadata");
	}
}
