/*
 * Builds an SSLContext from optional key and trust stores named in the properties. When a key
 * store is named, it feeds a KeyManagerFactory. The trust store is consulted only when server
 * validation is requested. Both stores load from the MemoryStore object when there is one, else
 * from files, and any failure other than UtilException becomes UtilException code 1003.
 */
package com.ellefen.cassandrautil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds a TLS context from the KEYSTORE, KEYSTOREPASSWORD, KEYPASSWORD, TRUSTSTORE and
 * TRUSTSTOREPASSWORD properties. Store names are read from the MemoryStore under __MEMORYSTORE
 * when there is one, else from files. Without a trust store the JDK's default trust applies.
 */
public final class SSLContextFactory {

    private SSLContextFactory() {
    }

    public static SSLContext create(boolean validateServerCertificate, Properties props) throws UtilException {
        try {
            // The MemoryStore is held as an object value, so it is fetched with get rather than
            // getProperty.
            MemoryStore memory = (MemoryStore) props.get("__MEMORYSTORE");
            KeyManager[] keyManagers = null;
            KeyStore keys = load(memory, props.getProperty("KEYSTORE"), props.getProperty("KEYSTOREPASSWORD"));
            if (keys != null) {
                // An empty or absent KEYPASSWORD falls back to KEYSTOREPASSWORD, then to the empty
                // string; setting only KEYSTOREPASSWORD=s uses s for both.
                String keyPassword = StringUtil.nullIfEmpty(props.getProperty("KEYPASSWORD"));
                if (keyPassword == null) {
                    keyPassword = props.getProperty("KEYSTOREPASSWORD", "");
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, keyPassword.toCharArray());
                keyManagers = kmf.getKeyManagers();
            }
            TrustManager[] trustManagers = null;
            if (!validateServerCertificate) {
                trustManagers = new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                } };
            } else {
                KeyStore trust = load(memory, props.getProperty("TRUSTSTORE"), props.getProperty("TRUSTSTOREPASSWORD"));
                // With no trust store named, trustManagers stays null.
                if (trust != null) {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(trust);
                    trustManagers = tmf.getTrustManagers();
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arrays make init fall back to the installed providers' default managers, and
            // the null SecureRandom to the default source.
            context.init(keyManagers, trustManagers, null);
            return context;
        } catch (UtilException e) {
            throw e;
        } catch (Exception e) {
            throw new UtilException(1003, e.getMessage());
        }
    }

    private static KeyStore load(MemoryStore memory, String name, String password) throws Exception {
        // An empty or absent name returns null, which means that store is not used.
        if (StringUtil.nullIfEmpty(name) == null) {
            return null;
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // A name missing from the MemoryStore throws FileNotFoundException, which create reports
        // as code 1003; the stream is closed after loading either way.
        try (InputStream in = memory != null ? memory.open(name) : new FileInputStream(name)) {
            store.load(in, password == null ? null : password.toCharArray());
        }
        return store;
    }
}
