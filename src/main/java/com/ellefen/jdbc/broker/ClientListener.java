/*
 * Accepts client connections on the broker's client port and hands each socket to a
 * ClientSideThread run on a fixed pool. When accept fails, the listener closes its socket, marks
 * the broker as shutting down and signals the broker's pending server reply, so anything waiting
 * on it wakes. If the port cannot be bound, run only logs and returns, leaving the broker state
 * unchanged.
 */
package com.ellefen.jdbc.broker;

import com.ellefen.jdbc.broker.utilities.BrokerLogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientListener implements Runnable {

	Broker broker;
	
	Logger logger;
	ThreadPoolExecutor pool;
	BrokerLogger log;
	
	/**
	 * Holds at most 10 handler references; see addHandler.
	 */
	List <ClientSideThread> handlers = Collections.synchronizedList (new ArrayList <ClientSideThread>());
	
	class ClientThreadFactory implements ThreadFactory {
		/**
		 * Threads are numbered from 1 in creation order, e.g. "Client Thread1", then "Client
		 * Thread2".
		 */
		int threadCount = 1;
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setName("Client Thread"+threadCount++);
			return thread;
		}
	}
	
	/**
	 * Core and maximum pool size are both 500 and the queue is unbounded, so at most 500 clients
	 * are served at once and later ones wait in the queue. By default, the 30-second keep-alive
	 * has no effect on core threads.
	 */
	public ClientListener(Broker broker, Logger logger) {
		this.broker = broker;
		this.logger = logger;
		
		// Create a thread pool for client side work

		pool=new ThreadPoolExecutor(500, 500,
				30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(),
				new ClientThreadFactory() );
		
		// Logger for thread errors
		log = new BrokerLogger(Logger.getLogger("datadirect.cloud.broker"));
	}

	@Override
	public void run() {
		
		ServerSocket clientListener = null;
		
		try {
			try { 
				// Binds on all local addresses. If this fails, the return below still runs the
				// finally block, but clientListener is null there, and the shutdown steps after it
				// are skipped.
				clientListener = new ServerSocket(broker.config.brokerPortNumber);
			}
			catch (IOException e) {
                if (log.isSevereLoggable()) {
                    log.addText("Could not open Client Listener. ");
                    log.addText(e.getMessage() + ". ");
                    log.addText("Shut down Client Listener.");
                    log.log(Level.SEVERE, "BrokerClientListener.run");
                }
				
				return;
			}					
			if (log.isFinestLoggable()) {
				log.startLogMessage("Broker Client Listener Initialized");
				log.addIntPair("ClientListenerPort", clientListener.getLocalPort());
				log.log(Level.FINEST, "BrokerClientListener.run");
			}
			
			Socket clientSocket;
			
			boolean keepRunning = true;
	
			while (keepRunning) {
				try {
					// Blocks until a client connects. Any IOException, including one from a closed
					// socket, ends the loop.
					clientSocket = clientListener.accept();
	
					if (log.isFinestLoggable()) {
						log.startLogMessage("Broker Client Listener Initialized. ");
						log.addText("Accept - ");
						log.addLogPair("Remote Client Address", clientSocket.getRemoteSocketAddress().toString());
						log.log(Level.FINEST, "BrokerClientListener.run");
					}
					
					Runnable worker = new ClientSideThread(broker, this, clientSocket);
					// Each request runs on a pool thread, so the accept loop never waits on a
					// client's request.
					pool.execute(worker);
					
				} 
				catch (IOException e) {
					if (log.isSevereLoggable()) {
						log.startLogMessage("Client Listener error. ");
						log.addText(e.getMessage() + ". ");
						log.addText("Shut down Client Listener.");
						log.log(Level.SEVERE, "BrokerClientListener.run");
					}
					//this error probably means that listener socket was closed and we should quit
					keepRunning = false;
				}
			}
			
			// The listener has closed.
		}
		finally {
			if (clientListener != null) {
				if (log.isFinestLoggable()) {
					log.startLogMessage("Client Server Listener closing");
					log.log(Level.FINEST, "BrokerClientListener.run");
				}
				
				try {
					clientListener.close();
				}
				catch (IOException e) {
					// ignore
				}
			}
		}	
		// Reached only after the accept loop ends. The broker's monitor loop then stops on its
		// next pass.
		broker.state = Broker.BrokerState.SHUTTING_DOWN;
		broker.serverProcess.signalReady();
	}
	
	/**
	 * Once the list holds 10 handlers, further ones are not kept.
	 */
	final void addHandler(ClientSideThread client) {
		// Add a reference to the dedicated client thread
		// Save only a few
		if (handlers.size() < 10) {
			handlers.add(client);
		}
	}
}
