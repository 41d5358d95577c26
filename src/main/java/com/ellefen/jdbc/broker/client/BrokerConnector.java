package com.ellefen.jdbc.broker.client;

import com.ellefen.jdbc.broker.BrokerConfig;
import com.ellefen.jdbc.broker.utilities.BrokerMessage;
import com.ellefen.jdbc.broker.utilities.SocketUtil;
import com.ellefen.portal.api.LoggerAPI;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used by a client to request a connection to a broker, start the broker if it
 * is not running and get the server host and port of the server to connect to.
 */
public class BrokerConnector {

    public final static int DEFAULT_PORT = 10488;
    final BrokerConfig config;
    private int requestType;
    private BrokerMessage message;
    private Logger logger;
    private LoggerAPI log;
    
    /**
     * The message builder and this class write to the same config.log, so both share one log
     * buffer.
     */
    public BrokerConnector(int type, BrokerConfig config) {
	this.message = new BrokerMessage(config.log);
	this.requestType = type;
	this.config = config;
	this.log = config.log;
    }

    private final void runCommand(String[] args) {
	config.parseArgs(args);
    }

    /**
     * Launches Broker in child process.
     *
     * @throws Exception
     */
    private final void startBroker() throws Exception {
	// The child is started inside doPrivileged, so under a security manager only this code's
	// permissions are checked, not those of its callers. The returned Process is not kept.
	PrivilegedExceptionAction<Process> action = new PrivilegedExceptionAction<Process>() {
	    @Override
	    public Process run() throws Exception {
		String[] serverCmd = config.buildCommandLine();
		return new ProcessBuilder(serverCmd)
			.directory(config.workingDir)
			.start();
	    }
	};

	try {
	    AccessController.doPrivileged(action);
	} catch (PrivilegedActionException e) {
	    // This unwraps the checked exception so the caller sees the original launch failure.
	    throw e.getException();
	}
    }

    /**
     * Connects to Broker Client Plugin and returns the socket connection.
     *
     * If the connection fails, the Broker is started and the connection is
     * retried, up to five times.
     *
     * @return socket connection to the Broker Plugin
     * @throws Exception
     */
    private final Socket connectToBroker() throws Exception {
	Socket socket = null;
	int attempt = 0;
	while (true) {
	    try {
		// A null host connects to the loopback address, so the Broker must listen on this machine
		// at brokerPortNumber.
		socket = new Socket((String) null, config.brokerPortNumber);
		// The config value is in seconds, e.g. 30 becomes 30000 ms. It bounds every read in
		// sendRequest.
		socket.setSoTimeout(config.serverLaunchTimeout * 1000);
		break;
	    } catch (Exception e) {
		// There are up to five launches, each followed by a growing wait of 1, 2, 3, 4 and 5 s (15
		// s in all). The sixth failed connect rethrows that connect's exception.
		if (attempt++ < 5) {
		    if (log.isInfoLoggable()) {
			log.startLogMessage("Starting Broker - Attempt " + attempt);
			log.log(Level.INFO, "BrokerClientPlugin.connectToBroker");
		    }
		    
		    startBroker();
		    // Give it a little time to start up before connecting to it.
		    try {
			// The wait grows with each attempt, giving a slow JVM start more time before the next
			// connect.
			Thread.sleep(attempt * 1000);
		    } catch (InterruptedException e1) {
		    }
		    continue;
		}
		if (log.isLoggable(java.util.logging.Level.SEVERE)) {
		    log.startLogMessage("Unable to start Broker. ");
		    log.addText(e.getMessage());
		    log.log(java.util.logging.Level.SEVERE, "BrokerClientPlugin.connectToBroker");
		}
		throw e;
	    }
	}
	return socket;
    }

    /**
     * Sends a connection request to the Broker.
     *
     * @param socket - the socket connection to the Broker
     * @param driverBuild - the driver build
     * @param config - the broker configuration
     * @return the server host and listener port as host:port, or null
     * @throws Exception
     */
    private final String sendRequest(Socket socket, String driverBuild, BrokerConfig config) throws Exception {
	int protocol = -1, type = -1;
	int serverListenerPort = 0;
	String serverHost = null, uuid = null;

	// A fresh UUID is sent with each request and echoed back in the reply, so the log lines of a
	// request and its reply can be matched.
	uuid = UUID.randomUUID().toString();
	
	// Only request type 1 writes a body; for any other type the message is not started here.
	switch (this.requestType) {
	// connection request
	case 1:
	    this.message.startMessage(this.requestType, 1);
	    this.message.writeString(uuid);
	    this.message.writeString(driverBuild);
	    this.message.writeString(config.javaHome.getAbsolutePath());
	    this.message.writeString(config.jvmArgs);
	    this.message.writeString(config.classPath);

	    if (log.isInfoLoggable()) {
		log.startLogMessage("Connection Request");
		log.addLogPair("UUID", uuid);
		log.addLogPair("Driver Build", driverBuild);
		log.addLogPair("JVMPath", config.javaHome);
		log.addLogPair("JVMClasspath", config.classPath);
		log.addLogPair("JVMArgs", config.jvmArgs);
		log.log(Level.INFO, "BrokerClientPlugin.executeConnectionRequest");
	    }
	    
	    break;
	}

	try {
	    this.message.send(socket);
	    this.message.receive(socket);
	    protocol = this.message.getProtocol();
	    if (this.requestType != protocol) {
		// the reply protocol is not checked
	    }

	    type = this.message.getType();
	    if (129 != type) {
		// the reply type is not checked
	    }

	    // Only type 1 reads a reply; every other type falls through to return null.
	    switch (this.requestType) {
	    case 1:
	    	String uuidReply = this.message.readString();
	    	serverHost = this.message.readString();
	    	serverListenerPort = this.message.readInt();
	    	
		if (log.isInfoLoggable()) {
		    log.startLogMessage("Connection Reply");
		    log.addLogPair("UUID", uuidReply);
		    log.addLogPair("Server Host", serverHost);
		    log.addLogPair("Server Listener Port", serverListenerPort);
		    log.log(Level.INFO, "BrokerClientPlugin.executeConnectionRequest");
		}
		
		if (!uuid.equals(uuidReply)) {
		    // a mismatched UUID is not rejected
		}
		
		// The result has the form host:port, e.g. "localhost:19000", which parseHost and parsePort
		// split at the last colon, as an IPv6 host has colons of its own.
		return serverHost + ":" + serverListenerPort;
	    }
	} catch (SocketTimeoutException e) {
	    if (log.isLoggable(java.util.logging.Level.SEVERE)) {
		log.startLogMessage("Broker socket timed out. ");
		log.addException(e, log.isLoggable(Level.FINE));
		log.log(java.util.logging.Level.SEVERE, "BrokerClientPlugin.executeConnectionRequest");
	    }
	    throw e;
	} catch (Exception e) {
	    if (log.isLoggable(java.util.logging.Level.SEVERE)) {
		log.startLogMessage("Error communicating with Broker. ");
		log.addException(e, log.isLoggable(Level.FINE));
		log.log(java.util.logging.Level.SEVERE, "BrokerClientPlugin.executeConnectionRequest");
	    }
	    throw e;
	} finally {
	    // The socket is closed on every path, so each connection carries exactly one request.
	    SocketUtil.close(socket);
	}
	return null;
    }

    /**
     * This opens the Broker connection, starting the Broker if needed, then sends one request
     * whose body uses the settings of the given config.
     */
    public String request(String u, String driverBuild, BrokerConfig config) throws Exception {
	return sendRequest(connectToBroker(), driverBuild, config);
    }

    /**
     * A null address gives -1. Without a colon lastIndexOf is -1, so the whole string is parsed. A
     * non-numeric port throws NumberFormatException.
     */
    public static int parsePort(String addr) {
	int port = -1;
	if (addr != null) {
	    port = Integer.parseInt(addr.substring(addr.lastIndexOf(':') + 1));
	}
	return port;
    }

    /**
     * A null address gives null. Without a colon, substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public static String parseHost(String addr) {
	String host = null;
	if (addr != null) {
	    host = addr.substring(0, addr.lastIndexOf(':'));
	}
	return host;
    }
}
