/*
 * Opens TCP connections and optionally layers TLS over them, configured by string properties. Both
 * TLS entry points connect through createSocket and then pass the plain socket to startTls, which
 * builds the context with SSLContextFactory and finishes the handshake before returning. On
 * failure the plain socket is closed, and connect and option errors become code 1002 while TLS
 * errors become code 1003.
 */
package com.ellefen.cassandrautil;

import com.ellefen.cassandracloud.adapter.cassandra.SecureConnectAdapter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Opens plain and TLS sockets from string properties: CREATESOCKETTIMEOUT (ms), the store
 * properties of SSLContextFactory, VALIDATESERVERCERTIFICATE, HOSTNAMEINCERTIFICATE and
 * TCPSOCKETLINGER.
 */
public final class SocketUtil {

    private SocketUtil() {
    }

    public static Socket createSocket(String host, int port, Properties props) throws UtilException {
        // A non-numeric CREATESOCKETTIMEOUT makes parseLong throw NumberFormatException, which
        // this method does not catch.
        long timeout = Long.parseLong(props.getProperty("CREATESOCKETTIMEOUT", "0"));
        Socket socket = new Socket();
        try {
            // The timeout is clamped to the int range, so 5000000000 becomes 2147483647; zero or a
            // negative value gives 0, which connect treats as no limit.
            socket.connect(new InetSocketAddress(host, port), timeout > 0 ? (int) Math.min(timeout, Integer.MAX_VALUE) : 0);
        } catch (IOException e) {
            close(socket);
            throw new UtilException(1002, host + ":" + port + " - " + e.getMessage());
        }
        return socket;
    }

    /**
     * TLS over a new connection. With HOSTNAMEINCERTIFICATE set, the server certificate must name
     * that host.
     */
    public static Socket createSslSocket(String host, int port, Properties props) throws UtilException {
        String certHost = StringUtil.nullIfEmpty(props.getProperty("HOSTNAMEINCERTIFICATE"));
        // With HOSTNAMEINCERTIFICATE set, that name instead of host is given to the TLS layer and
        // checked against the certificate; the TCP connection still goes to host.
        return startTls(createSocket(host, port, props), certHost != null ? certHost : host, port, props, certHost != null, null);
    }

    /**
     * TLS to an SNI proxy, presenting the node name the adapter picks.
     */
    public static Socket createSecureSocket(String host, int port, Properties props, SecureConnectAdapter adapter) throws UtilException {
        // Host name checking stays off here, and the adapter's name is sent as SNI.
        return startTls(createSocket(host, port, props), host, port, props, false, adapter.getServerName());
    }

    private static Socket startTls(Socket plain, String host, int port, Properties props, boolean checkHost, String sniName) {
        // Validation is on unless VALIDATESERVERCERTIFICATE is false in any letter case; absent
        // means on.
        boolean validate = !"false".equalsIgnoreCase(props.getProperty("VALIDATESERVERCERTIFICATE"));
        try {
            SSLSocket ssl = (SSLSocket) SSLContextFactory.create(validate, props).getSocketFactory()
                    .createSocket(plain, host, port, true);
            SSLParameters params = ssl.getSSLParameters();
            if (validate && checkHost) {
                params.setEndpointIdentificationAlgorithm("HTTPS");
            }
            if (sniName != null) {
                params.setServerNames(Collections.singletonList(new SNIHostName(sniName)));
            }
            ssl.setSSLParameters(params);
            // The handshake runs now so that certificate and protocol failures surface here, while
            // plain can still be closed.
            ssl.startHandshake();
            return ssl;
        } catch (UtilException e) {
            close(plain);
            throw e;
        } catch (Exception e) {
            close(plain);
            throw new UtilException(1003, e.getMessage());
        }
    }

    /**
     * Sets SO_LINGER from TCPSOCKETLINGER (seconds, -1 off) and, when positive, the send and
     * receive buffer sizes.
     */
    public static void configureSocket(Socket socket, Properties props, int sendBufferSize, int receiveBufferSize) throws UtilException {
        try {
            int linger = Integer.parseInt(props.getProperty("TCPSOCKETLINGER", "-1"));
            // -1 gives setSoLinger(false, 0), and 5 gives up to 5 seconds of lingering on close.
            socket.setSoLinger(linger >= 0, Math.max(linger, 0));
            // Sizes of zero or less leave the system defaults in place.
            if (sendBufferSize > 0) {
                socket.setSendBufferSize(sendBufferSize);
            }
            if (receiveBufferSize > 0) {
                socket.setReceiveBufferSize(receiveBufferSize);
            }
        } catch (IOException e) {
            throw new UtilException(1002, e.getMessage());
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // the socket is given up either way
        }
    }
}
