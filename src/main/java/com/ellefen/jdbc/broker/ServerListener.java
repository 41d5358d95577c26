/*
 * Accepts socket connections from data servers on the broker's server listener port and gives each
 * one its own ServerSideThread on a new, numbered thread. The accept call times out about once per
 * ping interval, so the loop can notice when the broker state has become SHUTTING_DOWN. An accept
 * error also ends the loop. When the loop ends, the listener is closed, the broker is marked
 * SHUTTING_DOWN and its server process is shut down.
 */
package com.ellefen.jdbc.broker;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ellefen.jdbc.broker.utilities.BrokerLogger;

/**
 * Handles the Listener Socket for Data Servers connecting
 */
public class ServerListener implements Runnable {
  Broker broker;
  Logger logger;
  BrokerLogger logAPI;
  /**
   * Filled by registerHandler. Only the first ten handlers are kept, and later calls add nothing.
   */
  List<ClientSideThread> handlers = Collections.synchronizedList(new ArrayList<ClientSideThread>());

  /**
   * Listener for Data Servers
   *
   * @param broker  Reference to the parent Broker
   * @param logger  The data server logging output handler
   */
  public ServerListener(Broker broker, Logger logger) {
    this.broker     = broker;
    this.logger     = logger;
    this.logAPI = new BrokerLogger(Logger.getLogger("datadirect.cloud.broker"));
  }

  /**
   * Main method for Server Listener.  This method manages the listener
   * socket for connections from data servers.
   */
  @Override
  public void run() {
    ServerSocket listener = null;
    // Names handler threads in accept order: DataServer Thread1, DataServer Thread2, and so on.
    int thread_count = 1;

    try {
      // Create Listening socket
      try {
        // A configured port of 0, which is the field's default, binds to a free port that the
        // system picks.
        listener = new ServerSocket(broker.config.serverListenerPort);

        // Set the listener to about the same interval as ping
        listener.setSoTimeout(broker.config.brokerPingInterval * 1000);
        if (broker.config.serverListenerPort <= 0) {
          // Writes the port actually bound back into the shared config. Code that reads
          // serverListenerPort later then sees the real port, for example 51234 rather than 0.
          broker.config.serverListenerPort = listener.getLocalPort();
        }
      } catch (IOException exc) {
        if (logAPI.isSevereLoggable()) {
          logAPI.addText("Could not open Server Listener. ");
          logAPI.addText(exc.getMessage() + ". ");
          logAPI.addText("Shut down Server Listener.");
          logAPI.log(Level.SEVERE, "BrokerServerListener.run");
        }
        // Returning here still runs the outer finally, where listener is null. It skips the broker
        // shutdown that follows the finally.
        return;
      }

      if (logAPI.isFinestLoggable()) {
        logAPI.startLogMessage("Broker Server Listener Initialized");
        logAPI.addIntPair("ServerListenerPort", listener.getLocalPort());
        logAPI.log(Level.FINEST, "BrokerServerListener.run");
      }
      Socket serverSocket = null;
      boolean held_connection = true;
      while (held_connection) {
        try {
          serverSocket = listener.accept();
          if (logAPI.isFinestLoggable()) {
            logAPI.startLogMessage("Broker Server Listener Initialized. ");
            logAPI.addText("Accept - ");
            logAPI.addLogPair("Remote Server Address", serverSocket.getRemoteSocketAddress().toString());
            logAPI.log(Level.FINEST, "BrokerServerListener.run");
          }
          ServerSideThread sdt = new ServerSideThread(serverSocket);
          Thread handler = new Thread(sdt);
          handler.setName("DataServer Thread"+thread_count++);
          handler.start();
        } catch (SocketTimeoutException e) {
          // A timeout is normal when no data server is connecting. With a ping interval of 30, the
          // state is checked about every 30 seconds, and the loop ends only once the broker is
          // shutting down.
          if (broker.state == Broker.BrokerState.SHUTTING_DOWN)    {
            held_connection = false; // Just shutting down.  This happens.
          }
        } catch (IOException e) {
          if (logAPI.isSevereLoggable()) {
            logAPI.startLogMessage("Server Listener error. ");
            logAPI.addText(e.getMessage() + ".  ");
            logAPI.addText("Shut down Server Listener.");
            logAPI.log(Level.SEVERE, "BrokerServerListener.run");
          }
          held_connection = false;
        }
      }
    } finally {
      if (listener != null) {
        if (logAPI.isFinestLoggable()) {
          logAPI.startLogMessage("Broker Server Listener closing");
          logAPI.log(Level.FINEST, "BrokerServerListener.run");
        }
        try {
          listener.close();
        } catch (IOException e) {
        }
      }
    }
    // Reached when the accept loop ends for either reason, so the listener stopping also brings
    // the broker down.
    broker.state = Broker.BrokerState.SHUTTING_DOWN;
    broker.serverProcess.shutdown();
  }

  final void registerHandler(ClientSideThread handler) {
    if (handlers.size() < 10)
      handlers.add(handler);
  }
}
