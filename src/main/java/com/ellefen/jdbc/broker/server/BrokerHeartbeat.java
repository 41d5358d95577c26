/*
 * Reports this server's load to the Broker over one socket and ends the process when the Broker
 * asks it to stop. The constructor splits the Broker address and keeps the reflective usage
 * method. run connects, then loops: it sends a heartbeat and waits for a reply. After the loop it
 * closes the socket, polls the usage method once a second until it reports zero, and calls
 * System.exit(0). If the first connection fails, run only logs and returns, and the process is not
 * ended.
 */
package com.ellefen.jdbc.broker.server;

import com.ellefen.jdbc.broker.utilities.BrokerLogger;
import com.ellefen.jdbc.broker.utilities.BrokerMessage;
import com.ellefen.jdbc.broker.utilities.SocketUtil;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends heartbeats with usage statistics to the Broker until the Broker asks
 * the server to shut down, then waits until the database is no longer in use
 * and exits.
 */
public class BrokerHeartbeat implements Runnable {

    String host;
    int port;
    int listenerPort;
    int timeoutMillis;
    int serverId;
    Logger logger;
    private BrokerLogger logWriter;
    Method usageMethod = null;

    public BrokerHeartbeat(String address, int listenerPort, int serverTimoutSeconds, int serverId, Method usageMethod) {
	// The address is split at its first colon, so "brokerhost:10488" gives host "brokerhost" and
	// port 10488; an address without a colon makes substring throw
	// StringIndexOutOfBoundsException.
	int colon = address.indexOf(':');
	this.host = address.substring(0, colon);
	this.port = Integer.parseInt(address.substring(colon + 1));
	this.listenerPort = listenerPort;
	// Seconds become milliseconds for setSoTimeout, e.g. 30 gives 30000; 0 gives 0, which a Socket
	// treats as waiting without limit.
	this.timeoutMillis = serverTimoutSeconds * 1000;
	this.serverId = serverId;
	this.usageMethod = usageMethod;
	
	logger = Logger.getLogger("datadirect.cloud.broker"); 	
	logWriter    = new BrokerLogger(Logger.getLogger("datadirect.cloud.broker"));
    }

    /**
     * Heartbeat routine
     */
    @Override
    public void run() {

	Socket broker = null;
	BrokerMessage msg = new BrokerMessage(logWriter);
	boolean serverShutdown = false;

	try {
	    broker = new Socket(host, port);
	} catch (Exception e) {
	    if (logger.isLoggable(java.util.logging.Level.SEVERE)) {
	        logWriter.startLogMessage("Unable to connect to Broker. ").addText(e.getMessage()).log(java.util.logging.Level.SEVERE, "Session.connect");
	    }
	    return;
	}
	
	// A missing usage method is only logged: the loop still runs, each heartbeat reports 0 usage,
	// and the final wait ends at once.
	if (this.usageMethod == null) {
	    if (logger.isLoggable(java.util.logging.Level.SEVERE)) {
	        logWriter.startLogMessage("Server Shutdown. ").addText("Unable to get database usage information.").log(java.util.logging.Level.SEVERE, "Session.connect");
	    }
	}

	try {
	    // No sleep separates heartbeats; the pace comes from the reply wait, so a prompt reply
	    // sends the next heartbeat at once and a silent Broker gets one every timeoutMillis.
	    while (!serverShutdown) {
		int database_usage = getDatabaseUsage(); 
		// heartbeat message
		msg.startMessage(1, 2);
		msg.writeInt(serverId);
		msg.writeInt(listenerPort);
		msg.writeInt(database_usage);
		msg.writeLong(System.currentTimeMillis());

		long cpuUseMS = processCpuTime();
		msg.writeLong(cpuUseMS);
		// heap usage is not reported
		msg.writeLong(0);

		long gcTimeMS = garbageCollectionTime();
		msg.writeLong(gcTimeMS);
		
		msg.send(broker);
		boolean replied = true;
		try {
		    broker.setSoTimeout(timeoutMillis);

		    msg.receive(broker);
		} catch (SocketTimeoutException e) {
		    // A timeout is not an error; the loop just sends the next heartbeat.
		    replied = false;
		} catch (Exception e) {
		    if (logger.isLoggable(java.util.logging.Level.SEVERE)) {
		        logWriter.startLogMessage("Error receiving message from Broker. ").addText(e.getMessage()).log(java.util.logging.Level.SEVERE, "Server.Heartbeat");
		    }
		    // Any other receive failure leaves the loop and leads to the shutdown in the finally
		    // block.
		    break;
		}

		if (replied) {
		    switch (msg.getType()) {
		    // shutdown request from the Broker
		    case 3: 
			if (logger.isLoggable(Level.INFO)) { 
			    logWriter.startLogMessage("Server Shutdown message from Broker.").log(Level.INFO,"Server.Shutdown");
			}
			serverShutdown = true;
			break;

		    default:
			if (logger.isLoggable(Level.INFO)) {
			    logWriter.startLogMessage("Unknown message from Broker. ").addText("This message will be ignored.").log(Level.INFO,"Server.Heartbeat");
			}			
			break;
		    }
		}
	    }
	} catch (IOException e) {
	    if (logger.isLoggable(java.util.logging.Level.SEVERE)) {
		    logWriter.startLogMessage("Error communicating with Broker. ").addText(e.getMessage()).log(java.util.logging.Level.SEVERE, "Server.Heartbeat");
		}
	    }
	 finally {
	    // This block runs after a shutdown request, a send or receive error, or an unchecked
	    // exception, so each of these closes the socket, waits for usage to reach zero and exits
	    // with status 0.
	    SocketUtil.close(broker);
	    while (getDatabaseUsage() > 0) {
		try {
		    Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
	    }
	    System.exit(0);
	}
    }

	/**
	 * Reflection reaches getProcessCpuTime through the JDK's exported bean interface without a
	 * compile-time dependency; its nanoseconds are returned as milliseconds. 1 is returned when the
	 * bean or method is unavailable.
	 */
	private static long processCpuTime() {
		OperatingSystemMXBean systemBean = ManagementFactory.getOperatingSystemMXBean();
		if (systemBean == null) {
	        return 1;
		}
		try {
			Method m = com.sun.management.OperatingSystemMXBean.class.getMethod("getProcessCpuTime");
			// Nanoseconds are divided by 1,000,000, so 2,500,000,000 ns gives 2500 ms; a bean that
			// does not implement the interface makes invoke throw, which also yields 1.
			return ((Long) m.invoke(systemBean)).longValue() / 1000000L;
		} catch (Exception e) {
            return 1;
		}
	}
	
	private static long garbageCollectionTime() {
		long gcTime = 0;
		final List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean bean : gcMXBeans) {
			// Collection times of all collectors are summed, e.g. 120 ms and 30 ms give 150 ms.
			gcTime += bean.getCollectionTime();
		}
		return gcTime;
	}
	private final int getDatabaseUsage() {
	    int count = 0;
	    try {
		// invoke(null) calls a static method and unboxes its Integer result; a null usageMethod, a
		// null result or a failed call is logged and gives 0, which also ends the shutdown wait.
		count = (Integer) this.usageMethod.invoke(null);
	    } catch (Exception e) {
		if (logger.isLoggable(java.util.logging.Level.SEVERE)) {
		    logWriter.startLogMessage("Error getting database usage information. ").addText(e.getMessage()).log(java.util.logging.Level.SEVERE, "Server.Heartbeat");
		}
	    }
	    return count;
	}

}
