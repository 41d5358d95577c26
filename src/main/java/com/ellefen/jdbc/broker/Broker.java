/*
 * Runs the broker process. main builds the configuration, initialize redirects the standard
 * streams into the log and checks the options, and runMonitor starts one thread for server
 * connections and one for client connections, then polls the Data Server counts. The state field
 * is shared with those threads: the client listener sets it to SHUTTING_DOWN when its accept loop
 * fails, and the monitor sets it once no servers have run for the idle timeout. When the loop ends
 * the client pool is shut down, both listener threads are interrupted and main exits the JVM.
 */
package com.ellefen.jdbc.broker;

import com.ellefen.jdbc.broker.utilities.LogPrintStream;
import com.ellefen.portal.api.LoggerAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Broker {

	public static enum BrokerState {
		STARTING,
		RUNNING,
		SHUTTING_DOWN
	}

	final BrokerConfig config;
	/**
	 * Holds the moment the broker last saw no servers, or 0 while some are running; the idle
	 * timeout is measured from it.
	 */
	long startTime;	
	DataServerMap serverMap;
	/**
	 * These records are kept apart from the active map. The monitor reads only their count, to
	 * drive its aging branch.
	 */
	List<DataServerRecord> agingServers;	
	File configFile;
	
	BrokerState state = BrokerState.STARTING;	
	PendingReply serverProcess = new PendingReply(this);
	
	static final Logger logger = Logger.getLogger("datadirect.cloud.broker");
	LoggerAPI loggerApi;
	
	/**
	 * The constructor is private, so a broker is only built by main.
	 */
	private Broker() {
		agingServers = Collections.synchronizedList (new ArrayList<DataServerRecord>());
		config = new BrokerConfig(logger);
		loggerApi = config.log;
	}
	
	/**
	 * Redirect the standard streams to the log, read command line arguments
	 * and create the serverMap.
	 */
	private final boolean initialize (String[] args) {

		if (loggerApi.isInfoLoggable()) {
			loggerApi.startLogMessage("Configuration");
			loggerApi.addLogPair("Process", ManagementFactory.getRuntimeMXBean().getName());
			loggerApi.addLogPair("Broker Directory", config.workingDir.getAbsolutePath());
            loggerApi.log(Level.INFO, "Broker.Initialize");
		}
		
        // Stdin is replaced by a stream that is always at its end, and stdout and stderr are
        // routed to the log under their own names. Any failure here aborts startup.
        try {
            System.in.close();
            System.setIn(new NullInputStream());

            System.out.close();
            System.setOut(new LogPrintStream(loggerApi, "stdout"));
            
            System.err.close();
            System.setErr(new LogPrintStream(loggerApi, "stderr"));
        } catch (Exception e) {
			if (loggerApi.isSevereLoggable()) {
				loggerApi.startLogMessage("Configuration");
				loggerApi.addLogPair("Cannot redirect streams", e.getMessage());
				loggerApi.addException(e, true);
	            loggerApi.log(Level.SEVERE, "Broker.Initialize");
			}
        	return false;
        }
        
		if (!config.parseArgs(args)) {
			return false;
		}
		// Data Servers run on this JVM, with its class path, unless the options name others.
		if (config.javaHome == null) config.javaHome = new File(System.getProperty("java.home"));
		if (config.jvmArgs == null) config.jvmArgs = "";
		if (config.classPath == null) config.classPath = System.getProperty("java.class.path");

		// A value of -1 means no client listener port was given, and the broker cannot accept
		// clients without one.
		if (config.brokerPortNumber == -1) {
			if (loggerApi.isSevereLoggable()) {
				loggerApi.startLogMessage("Configuration");
				loggerApi.addLogPair("ClientListenerPort not specified in ", configFile != null ? configFile.getAbsolutePath() : "command line");
	            loggerApi.log(Level.SEVERE, "Broker.Initialize");
			}
			return false;
		}

		serverMap = new DataServerMap(this);
		// The monitor loop runs only while the state is RUNNING. serverMap must exist before the
		// listeners started after this use it.
		state = BrokerState.RUNNING;
		
		return true;
	}
	
	/**
	 * Replaces stdin: every read reports end of stream.
	 */
	private static class NullInputStream extends InputStream {
		@Override
		public int read() throws IOException {
			return -1;
		}
	}
		
	private final void runMonitor(String[] args) {

		if (initialize(args)) {
			
			// Start the Server Listener thread
			ServerListener serverListener = new ServerListener(this, logger);
			Thread serverThread = new Thread(serverListener);
			serverThread.setName("ServerListener");
			serverThread.start();

			// Start the Client Listener thread
			ClientListener clientListener = new ClientListener(this, logger);
			Thread clientThread = new Thread(clientListener);
			clientThread.setName("ClientListener");
			clientThread.start();

			// Start monitoring server limits
			long agingStartTime = 0;
			
			while (state == BrokerState.RUNNING) {
				try {
					// The monitor polls at most every 10 seconds. For example, a ping interval of
					// 30 gives a 10000 ms sleep, and one of 4 gives 4000 ms.
					Thread.sleep(Math.min(10, config.brokerPingInterval) * (long) 1000);
				}
				catch (InterruptedException e) {
					// Keeps the interrupt flag set instead of swallowing it.
					Thread.currentThread().interrupt();
				}
				
				int activeCount = serverMap.size();
				int agingCount = agingServers.size();
				
				if (loggerApi.isInfoLoggable()) {
					loggerApi.startLogMessage("Monitoring Data Server Usage");
					loggerApi.addLogPair("Active Data Server count", activeCount);
					loggerApi.addLogPair("Aging Data Server count", agingCount);
					loggerApi.log(Level.INFO,"Broker.monitor");
				}
				// With no servers at all, the first pass records the time. The broker shuts down
				// once that moment is older than brokerIdleTimeout seconds; for example, 300 gives
				// 300000 ms.
				if (activeCount+agingCount == 0) {
					if (startTime == 0) {
						startTime = System.currentTimeMillis();
							
						if (loggerApi.isInfoLoggable()) {
							loggerApi.startLogMessage();
							loggerApi.addLogPair("from", 0);
							loggerApi.addLogPair("to", startTime);
							loggerApi.log(Level.INFO,"Broker.monitor");
						}
					}
					else {
						if ((System.currentTimeMillis() - startTime) > (config.brokerIdleTimeout * (long) 1000)) {
							
							if (loggerApi.isInfoLoggable()) {
								loggerApi.startLogMessage("Monitoring Data Server Usage");
								loggerApi.addLogPair("There have been no Data Servers running for", config.brokerIdleTimeout + " seconds");
								loggerApi.addText("Shutdown the Broker"); 
								loggerApi.log(Level.INFO,"Broker.monitor");
							}
							
							state = BrokerState.SHUTTING_DOWN;	
						}
					}
				}
				// look for tasks that have not responded to a ping or message.
				else if ((activeCount==0) && (agingCount!=0)) {
					
					// When only aging servers remain, they get twice serverIdleTimeout to answer;
					// the factor 2000 turns seconds into milliseconds, so 60 gives 120000 ms.
					// After that the broker's own idle timer starts.
					if (agingStartTime==0) {
						agingStartTime = System.currentTimeMillis();
					}
					else if ((System.currentTimeMillis() - agingStartTime) > (config.serverIdleTimeout * (long) 2000)) {
						
						// Treats the aging servers as gone. This only changes the count logged
						// below.
						agingCount = 0;
						
						if (startTime==0) {
							startTime = System.currentTimeMillis();
							
							if (loggerApi.isInfoLoggable()) {
								loggerApi.startLogMessage("Monitoring Data Server Usage");
								loggerApi.addLogPair("Aging Server has not responded for ", config.serverIdleTimeout + " seconds");
								loggerApi.addText("Starting the shutdown timer for the Broker");
								loggerApi.log(Level.INFO,"Broker.monitor");
							}
						}
						else if ((System.currentTimeMillis() - startTime) > (config.brokerIdleTimeout * (long) 1000)) {
							
							if (loggerApi.isInfoLoggable()) {
								loggerApi.startLogMessage("Monitoring Data Server Usage");
								loggerApi.addLogPair("There have been no Data Servers running for ", config.brokerIdleTimeout + " seconds");
								loggerApi.addText("Shutdown the Broker");
								loggerApi.log(Level.INFO,"Broker.monitor");
							}

							state = BrokerState.SHUTTING_DOWN;
						}
					}
				}
				else {
					
					if (loggerApi.isInfoLoggable()) {
						loggerApi.startLogMessage();
						loggerApi.addLogPair("from", startTime);
						loggerApi.addLogPair("to", 0);
						loggerApi.log(Level.INFO,"Broker.monitor");
					}
					
					// Some server is active, so both idle timers reset.
					startTime = 0;
					agingStartTime = 0;
				}
				
				if (loggerApi.isInfoLoggable()) {
					loggerApi.startLogMessage("Monitoring Data Server Usage");
					loggerApi.addLogPair("active", activeCount);
					loggerApi.addLogPair("aging", agingCount);
					loggerApi.addLogPair("start", startTime);
					loggerApi.addLogPair("inactivity", System.currentTimeMillis()-startTime);
					loggerApi.addLogPair("idle timeout", config.brokerIdleTimeout * (long)1000);
					loggerApi.addLogPair("state", state==null ? "null" : state.toString());
					loggerApi.log(Level.INFO,"Broker.monitor");
				}
				
			} // end while loop

			// The monitor loop has exited. Stop the listeners.
			// Close all client side threads
			clientListener.pool.shutdown();
			
			// Runs after the monitor loop ends. The pool shutdown above lets queued client work
			// finish but accepts no new tasks.
			serverThread.interrupt();
			clientThread.interrupt();
		}
	}
		
	public static void main(String[] args) {
	
		Broker broker = new Broker();
		broker.runMonitor(args);
		// Exits explicitly so that still-running non-daemon threads, such as the listeners, do not
		// keep the JVM alive.
		System.exit(0);
	}
}
