package com.ellefen.jdbc.broker;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import com.ellefen.jdbc.broker.utilities.BrokerLogger;

/**
 * Tracks the attributes and statistics for a single data server instance.
 */
public class  DataServerRecord {
  /**
   * Running status of a data server
   */
  enum ServerState   {
    /**
     * Server launch in progress
     */
    STARTING("STARTING"),
    /**
     * Server is running and available for connections
     */
    RUNNING("RUNNING"),
    /**
     * Server has reached connection limit but is still running
     */
    AGING("AGING"),
    /**
     * Server shut down initiated
     */
    SHUTDOWN("SHUTDOWN");
    /**
     * The label is printed in the statistics log as the state name.
     */
    String label;
    private ServerState(String label) {this.label = label;}
    /**
     * @return  The string label for this status
     */
    final String getLabel() {return label;}
  }
  /**
   * Lookup key under which this server instance is registered.
   */
  String lookupKey;
  /**
   * Server instance ID
   */
  int serverId;
  /**
   * Host address for this server instance.
   */
  String serverHost;
  /**
   * Listening port for this server instance.
   */
  int  serverPort;
  /**
   * Reference to the parent Broker. Should not be null.
   */
  Broker broker;
  /**
   * Server process instance
   */
  Process serverProcess;
  /**
   * Socket connection to this data server.
   */
  Socket serverSocket;
  /**
   * Total number of connections that have been "sent" to this instance.
   */
  int connectionsSent;
  /**
   * Maximum connections allowed for this server instance.
   */
  int connectionsAllowed;
  /**
   * Flag indicating if there are active database connections in use.
   */
  boolean inUse;
  /**
   * Heartbeat time since which the server has reported no activity
   */
  long idleSince;
  /**
   * Time of the first heartbeat received from the server
   */
  long serverStartTime;
  /**
   * CPU time last reported by the server.
   */
  long cpuTime;
  /**
   * Database activity time last reported by the server.
   */
  long dbActivityTime;
  /**
   * Garbage collection time last reported by the server.
   */
  long gcTime;
  /**
   * List of drivers that have been sent to this server
   */
  List<String> driversServiced  = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Server's running state
   */
  ServerState   state   = ServerState.STARTING;
  DataServerRecord(Broker broker, String lookupKey, String driver) {
    this.lookupKey = lookupKey;
    driversServiced.add(driver);
    // Creating the record counts the connection that caused the launch.
    this.connectionsSent = 1;
    this.broker          = broker;
    // The limit is copied when the record is created, so later config changes do not affect this
    // server.
    this.connectionsAllowed  = broker.config.maxConnectionsPerServer;
  }

  /**
   * Updates the statistics reported by a heartbeat and shuts the server down
   * when it has been idle too long or is aging and no longer in use.
   */
  final void updateStatistics(
    boolean inUse, long heartbeatTime, long cpuTime, long dbTime, 
    long gcTime, BrokerLogger logAPI) {
    int idleTimeout = 0;
    // A serverStartTime of zero means this is the first heartbeat; it only sets the start time and
    // logs.
    if (this.serverStartTime != 0L) {
      if (inUse == false) {
        if (this.idleSince == 0L) {
          this.idleSince = heartbeatTime;
        } else {
          // Heartbeat times are in milliseconds; for example, idle since 1,000,000 and heartbeat
          // at 1,301,000 gives 301 seconds, over the default 300-second limit.
          idleTimeout = (int)((heartbeatTime - idleSince) / 1000L);
        }
      } else {
        // Any busy heartbeat restarts idle timing from the next idle report.
        idleSince = 0L;
      }
      if (this.state  == ServerState.RUNNING) {
        if (idleTimeout > broker.config.serverIdleTimeout) {
          if (logAPI.isInfoLoggable()) {
            logAPI.startLogMessage("Data Server had no active connections for the timeout period, shut it down.");
            logStatistics(logAPI);
            logAPI.log(Level.INFO, "BrokerDataServer.updateStatistics");
          }
          // The server is removed from the lookup map before it is marked SHUTDOWN, so no new
          // connection is routed to it.
          broker.serverMap.removeServer(lookupKey);
          this.state = ServerState.SHUTDOWN;
        }
      } else if ((this.state == ServerState.AGING) && (!inUse)) {
        if (logAPI.isInfoLoggable()) {
          logAPI.startLogMessage("Aging Data Server has no active connection, shut it down.");
          logStatistics(logAPI);
          logAPI.log(Level.INFO, "BrokerDataServer.updateStatistics");
        }
        broker.agingServers.remove(this);
        this.state = ServerState.SHUTDOWN;
      } else {
        if (logAPI.isInfoLoggable()) {
          logAPI.startLogMessage("Server statistics.");        
          logStatistics(logAPI);
          logAPI.log(Level.INFO, "BrokerDataServer.updateStatistics");
        }
      }
      this.inUse = inUse;
    } else {
      this.serverStartTime = heartbeatTime;
      if (logAPI.isInfoLoggable()) {
          logAPI.startLogMessage("Server statistics.");        
          logStatistics(logAPI);
          logAPI.log(Level.INFO, "BrokerDataServer.updateStatistics");
        }
    }
    this.inUse = inUse;
    this.cpuTime = cpuTime;
    this.dbActivityTime = dbTime;
    this.gcTime = gcTime;
  }

  /**
   * This is called when communication fails; it removes the server from the active map but not
   * from agingServers.
   */
  final void shutdown(BrokerLogger logAPI) {
    this.state  = ServerState.SHUTDOWN;
    if (logAPI.isInfoLoggable()) {
      logAPI.startLogMessage("Something happened to the BrokerDataServer.");
      logStatistics(logAPI);
      logAPI.log(Level.INFO, "BrokerDataServer.shutdown");
    }
    broker.serverMap.removeServer(lookupKey);
  }

  /**
   * Checks if the specified driver has been sent to this server.
   */
  final boolean hasDriver(String drv) {
    return driversServiced.contains(drv);
  }
  
  final void addDriver(String drv) {
    driversServiced.add(drv);
  }
  
  final void incrementConnectionCount(BrokerLogger logAPI) {
    // When the count reaches the limit, the server moves from the active map to the aging list.
    // For example, with a limit of 5, the fifth connection ages it.
    if (++this.connectionsSent >= connectionsAllowed) {
      broker.serverMap.removeServer(lookupKey);
      if (logAPI.isInfoLoggable()) {
        logAPI.startLogMessage("Max allowed connections achieved by Data Server, move server from Active to Aging");
        logStatistics(logAPI);
        logAPI.log(Level.INFO, "BrokerDataServer.incrementConnectionCount");
      }
      this.state = ServerState.AGING;
      broker.agingServers.add(this);
    }
  }
  final void logStatistics(BrokerLogger logAPI) {
    logAPI.addIntPair("Server ID", serverId);
    logAPI.addLogPair("Lookup Key", this.lookupKey);
    logAPI.addLogPair("Server Start", BrokerLogger.formatDateTime(serverStartTime));
    logAPI.addLogPair("Server Address", serverHost+':'+serverPort);
    logAPI.addIntPair("Connections Sent", connectionsSent);
    logAPI.addIntPair("Connections Allowed", connectionsAllowed);
    logAPI.addLogPair("Server Inuse", inUse);
    logAPI.addLogPair("ServerState", state.getLabel());
    logAPI.addListPair("Drivers Serviced",driversServiced);
  }
}
