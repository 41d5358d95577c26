/*
 * Runs the exchange with one connected data server, reading heartbeat messages until the server is
 * told to stop, sends something unexpected, or the connection fails. The first heartbeat carries
 * the identifier of a registered PendingReply whose value is that server's DataServerRecord. That
 * record is bound to this socket and address, moved from STARTING to RUNNING, and the reply is
 * signalled ready so its waiter can proceed. Each heartbeat then updates the record's statistics,
 * and when that leaves the record SHUTDOWN the server is sent a shutdown message. The socket is
 * closed in a finally block on every exit.
 */
package com.ellefen.jdbc.broker;

import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ellefen.jdbc.broker.utilities.BrokerLogger;
import com.ellefen.jdbc.broker.utilities.BrokerMessage;
import com.ellefen.jdbc.broker.utilities.SocketUtil;

/**
 * Manages an individual data server after it is launched
 */
public class ServerSideThread implements Runnable {
  Socket socket;
  BrokerMessage protocolHandler;
  BrokerLogger logAPI = new BrokerLogger(Logger.getLogger("datadirect.cloud.broker"));

  ServerSideThread(Socket _socket) {
    this.protocolHandler  = new BrokerMessage(logAPI);
    this.socket = _socket;
    if (logAPI.isFinestLoggable()) {
      logAPI.startLogMessage("Creating BrokerServerSideThread.");
      logAPI.log(Level.FINEST, "BrokerServerSideThread.BrokerServerSideThread");
    }
  }

  @Override
  public void run() {
    boolean first_message = true;
    boolean keep_alive = true;
    // Stays null until a first heartbeat names a registered reply. Later messages can rely on it
    // being set, because a first heartbeat that fails ends the loop.
    DataServerRecord rec = null;
    try {
      while (keep_alive) {
        // Blocks until a message arrives. A failure here, such as the data server closing its end,
        // goes to the catch below.
        protocolHandler.receive(socket);
        int protocol_version = protocolHandler.getProtocol();
        int message = protocolHandler.getType();
        // 2 is the heartbeat message type
        if (message != 2) {
          if (logAPI.isSevereLoggable()) {
            logAPI.startLogMessage("Protocol Error. ");
            logAPI.addText("Broker expecting Heartbeat message from Data Server.");
            if (rec != null) {
              rec.logStatistics(logAPI);
            } else {
              logAPI.addText("Data Server has not correctly responded and cannot be identified.");
            }
            logAPI.addIntPair("Message Type", message);
            logAPI.log(Level.SEVERE, "BrokerServerSideThread.run");
          }
          keep_alive = false;
          // Leaves the while loop directly, skipping the first_message update at the bottom.
          break;
        }
        switch (protocol_version) {
            case 1: { // protocol version 1
              // A version 1 heartbeat is read in a fixed order: server id, listener port, in-use
              // flag, report time, then CPU, database and GC times. Reading them in any other
              // order would misinterpret the stream.
              int server_id = protocolHandler.readInt();
              int serverListener = protocolHandler.readInt();
              if (logAPI.isFinestLoggable()) {
                logAPI.startLogMessage("Data Server heartbeat. Received Heartbeat from Data Server");
                logAPI.addIntPair("Protocol Version", protocol_version);
                logAPI.addIntPair("Message Type", message);
                logAPI.addIntPair("Server ID", server_id);
                logAPI.addIntPair("Server Listener", serverListener);
                logAPI.log(Level.FINEST, "BrokerServerSideThread.run");
              }
              if (first_message == true) {
                if (logAPI.isFinestLoggable()) {
                  logAPI.startLogMessage("Data Server heartbeat.  First Heartbeat from Data Server");
                  logAPI.log(Level.FINEST, "BrokerServerSideThread.run");
                }
                PendingReply rply = PendingReply.find(server_id);
                if (rply == null)   {
                  if (logAPI.isSevereLoggable()) {
                    logAPI.startLogMessage("Protocol Error. ");
                    logAPI.addText("Broker expecting Heartbeat contains invalid Server ID.");
                    logAPI.addIntPair("Server ID", server_id);
                    logAPI.addText("Data Server has not correctly responded and cannot be identified.");
                    logAPI.log(Level.SEVERE, "BrokerServerSideThread.run");
                  }
                  keep_alive = false;
                  // This break leaves only the switch, so the statistics fields are not read.
                  // keep_alive being false then ends the loop.
                  break;
                }
                rec = (DataServerRecord) rply.getValue();
                rec.serverSocket = socket;
                // Records where the data server can be reached: the port it reported for its own
                // listener and the peer address of this socket.
                rec.serverPort = serverListener;
                // The address itself, as the text of the socket address is "/[0:0:0:0:0:0:0:1]:port"
                // for IPv6.
                rec.serverHost = socket.getInetAddress().getHostAddress();
                if (rec.state  == DataServerRecord.ServerState.STARTING) {
                  rec.state  = DataServerRecord.ServerState.RUNNING;
                }
                // Wakes any thread waiting in awaitReply on this reply for the server's first
                // contact.
                rply.signalReady();
              }
              // Any positive value means the server reports database activity in use.
              boolean inuse = (protocolHandler.readInt() > 0) ? true: false;
              long report_time = protocolHandler.readLong();
              long cpu_time = protocolHandler.readLong();
              long db_time = protocolHandler.readLong();
              long gc_time = protocolHandler.readLong();
              if (logAPI.isInfoLoggable()) {
                logAPI.startLogMessage("Data Server heartbeat");
                logAPI.addLogPair("Server Address", rec.serverHost+':'+rec.serverPort);
                logAPI.addLogPair("Database Activity", inuse);
                logAPI.addLogPair("Report Time", BrokerLogger.formatDateTime(report_time));
                logAPI.addLongPair("Server CPU Time", cpu_time);
                logAPI.addLongPair("Server GC Time", gc_time);
                logAPI.log(Level.INFO, "BrokerServerSideThread.run");
              }
              rec.updateStatistics(inuse, report_time, cpu_time, db_time, gc_time, logAPI);
              // updateStatistics sets SHUTDOWN when a running server has been idle longer than
              // serverIdleTimeout, or when an aging server is no longer in use. It has already
              // removed the record from the broker's map or aging list in that case.
              if (rec.state == DataServerRecord.ServerState.SHUTDOWN) {
                // This is a graceful shutdown, send Server back shutdown message (protocol 1, type 3)
                protocolHandler.startMessage(1, 3);
                protocolHandler.send(socket);
                // Connection will close at the end
                keep_alive = false;
              }
              break;
            }
            default:
              if (logAPI.isSevereLoggable()) {
                logAPI.startLogMessage("Protocol Error. ");
                logAPI.addText("Broker expecting Heartbeat contains unsupported Protocol Version.");
                logAPI.addIntPair("Protocol Version", protocol_version);
                // On a later message rec is set, because the first message either bound it or
                // ended the loop.
                if (first_message == false) {
                  rec.logStatistics(logAPI);
                } else {
                  logAPI.addText("Data Server has not correctly responded and cannot be identified.");
                }
                logAPI.log(Level.SEVERE, "BrokerServerSideThread.run");
              }
              keep_alive = false;
              break;
        }
        first_message = false;
      }
    } catch (Exception e) { // Communication with the data server failed.
      if (logAPI.isInfoLoggable()) {
        logAPI.startLogMessage("Error communicating with Data Server. ");
        logAPI.addText("[Exception=" + e.getMessage() + "]");
        if (rec != null) {
          rec.logStatistics(logAPI);
        }
        logAPI.log(Level.INFO, "BrokerServerSideThread.run");
      }
      if (rec != null) {
        // Only this failure path calls shutdown, which marks the record SHUTDOWN and removes it
        // from the broker's server map. The graceful path was already handled in updateStatistics.
        rec.shutdown(logAPI);
      }
    } finally {
      SocketUtil.close(socket);
    }
    if (rec != null) {
      if (logAPI.isInfoLoggable()) {
        logAPI.startLogMessage("Data Server thread shutting down");
        rec.logStatistics(logAPI);
        logAPI.log(Level.INFO, "BrokerServerSideThread.run");
      }
      // Drops the pending-reply entry stored under the record's serverId once the exchange is
      // over, whether it ended gracefully or by failure.
      PendingReply.remove(rec.serverId);
    }
  }
}
