package com.ellefen.jdbc.broker;

import com.ellefen.jdbc.broker.utilities.BrokerLogger;
import com.ellefen.jdbc.broker.utilities.BrokerMessage;
import com.ellefen.jdbc.broker.utilities.SocketUtil;

import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles one client connection: reads the connection request, looks up or
 * starts a matching Data Server and replies with its host and port.
 */

public class ClientSideThread implements Runnable {

	final boolean isWindows     = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0; 
	
	ClientListener listener;
	BrokerMessage protocol;
	
	Socket socket;
	Broker broker;
	BrokerLogger log;
	
	public ClientSideThread(Broker broker, ClientListener clientListener, Socket socket) {

		this.broker = broker;
		this.listener = clientListener;
		this.socket = socket;
		this.log = new BrokerLogger(Logger.getLogger("datadirect.cloud.broker"));
		this.protocol = new BrokerMessage(log);
        // This constructor runs on the listener thread, so the name logged is the listener's, not
        // that of the pool thread running the handler.
        log.addText("ClientSideThread created: " + Thread.currentThread().getName())
           .log(Level.FINE,"BrokerClientSideThread");
	}
	
	final void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Looks up or starts a Data Server and writes the reply: the UUID, then host and port when a
	 * host is known.
	 */
	private final void handleConnectionRequest(final String driverId, final String driverBuild, 
			final String jvmPath, final String jvmArgs, final String jvmClasspath) {

	    String driver = null;
	    
		// "[X][Foo JDBC Driver]Driver Version: 1.0 (B1)" yields "Foo". A build string that does
		// not match is used whole.
		Pattern pattern = Pattern.compile ("^\\[[^\\]]+\\]\\[(.+) [JO]DBC Driver\\]Driver Version: ([^ ]+) \\(([^)]+)\\)$");
		Matcher match = pattern.matcher(driverBuild);
		driver = match.matches() ? match.group(1) : driverBuild;
		
		// Requests with the same JVM path, arguments and class path share one Data Server whatever
		// the driver, for example "/opt/java||app.jar".
		String uniqueId = jvmPath+'|'+jvmArgs+'|'+jvmClasspath;
		// May block until the Data Server reports, fails to start or exceeds the launch timeout.
		DataServerRecord dsRecord = broker.serverMap.lookupOrCreate(uniqueId, driver, jvmPath, jvmArgs, jvmClasspath, log);

		// Protocol version 1, connection reply message type
		protocol.startMessage(1, 129);
		protocol.writeString(driverId);
		
		// Without a host the reply ends after the UUID, which the client cannot read as an address.
		if (null==dsRecord.serverHost) {
			if (log.isSevereLoggable()) {
				log.startLogMessage("Connection Reply message. ");
				log.addText("Timeout waiting for Data Server initialization.");
				log.addLogPair("UUID", driverId);
				log.addLogPair("Server Host", dsRecord.serverHost);
				log.addIntPair("Server Listener", dsRecord.serverPort);
				log.log(Level.SEVERE,"connectionRequest_ConnectProtocol_V1.run");
			};
		}
		else {
			// Host and port follow the UUID in this order.
			protocol.writeString(dsRecord.serverHost);
			protocol.writeInt(dsRecord.serverPort);
			if (log.isInfoLoggable()){
				log.startLogMessage("Connection Reply message. ");
                log.addText("Received Data Server initialization message.");
                log.addLogPair("UUID", driverId);
                log.addLogPair("Server Host", dsRecord.serverHost);
                log.addIntPair("Server Listener", dsRecord.serverPort);
                log.log(Level.INFO,"connectionRequest_ConnectProtocol_V1.run");
			};			
		}
	};
	

	@Override
	public void run() {
        log.addText("ClientSideThread started: " + Thread.currentThread().getName())
        	.log(Level.FINE,"BrokerClientSideThread");

		try {
			// Get the input and output streams from socket
			socket.getOutputStream();
			socket.getInputStream();
			
			// The whole message is read here, so the header and strings below come from the
			// buffer.
			protocol.receive(socket); 	// The Message contains the complete byte stream
			int version = protocol.getProtocol();
			int type = protocol.getType();
			
			// Type 1 is a connection request
			if (type != 1) {
				// A message of another type gets no reply; the socket is closed below.
				if (log.isSevereLoggable()) {
					log.startLogMessage("Protocol Error. ");
					log.addText("Incoming message is not of type ConnectionRequest");
					log.addIntPair("Message Type", type);
					log.log(Level.SEVERE,"BrokerClientSideThread.run");
				}
			}
			else {
				// Only version 1 is answered, and other versions are logged and closed with no
				// reply.
				switch (version) {
				case 1:
					{
						// The strings are read in wire order. The three JVM fields are used only
						// for logging.
						String driverId = protocol.readString(); 
						String driverBuild = protocol.readString(); 
						String jvmpath = protocol.readString();
						String jvmargs = protocol.readString();
						String jvmclasspath = protocol.readString();
						
						if (log.isInfoLoggable()) {
							log.startLogMessage("Connection Request");
							log.addLogPair("UUID", driverId);
							log.addLogPair("Driver Build", driverBuild);
							log.addLogPair("ServerJVMPath", jvmpath);
							log.addLogPair("ServerJVMArgs", jvmargs);
							log.addLogPair("ServerJVMClasspath", jvmclasspath);
							log.log(Level.INFO,"BrokerClientSideThread.run");
						}
						
						// The Data Server is launched with the Broker's own JVM path, arguments and class
						// path, never with those the client sends.
						handleConnectionRequest(driverId, driverBuild, broker.config.javaHome.getAbsolutePath(),
								broker.config.jvmArgs, broker.config.classPath);
						
						protocol.send(socket);		// Send the reply message.
						break;
					}

				 default:
					 if (log.isSevereLoggable()) {
						log.startLogMessage("Protocol Error. ");
						log.addText("Incoming message has an invalid protocol version");
						log.addIntPair("Protocol Version", version);
						log.log(Level.SEVERE,"BrokerClientSideThread.run");
					}
				}
			}
		}
		catch (Exception e) {
			// stream error, not much point in trying to do anything else
			// bring the connection down
			if (log.isSevereLoggable()) {
				log.startLogMessage("Communication Error. ");
				log.addText("Unable to communicate with Client. ");
				log.addText(e.getMessage());
				log.addText("Exit thread.");
				log.log(Level.SEVERE,"BrokerClientSideThread.run");
			}
		}
		finally {
			// The socket is always closed, whether a reply was sent or not.
			SocketUtil.close(socket);
			log.addText("ClientSideThread finished: " + Thread.currentThread().getName())
        		.log(Level.FINE,"BrokerClientSideThread");	    	
		}
	}
}
