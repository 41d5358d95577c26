/*
 * Keeps one Data Server record per lookup key and starts a new server process the first time a key
 * is requested. lookupOrCreate creates and publishes the record under the map lock, then launches
 * the process outside it. The launching request waits for the server's first report, and later
 * requests for the same key wait on the same pending reply, found through the record's serverId.
 * If the launch fails or times out, abandon drops the record and releases its pending reply, so
 * waiting requests get a record with no host.
 */
package com.ellefen.jdbc.broker;

import com.ellefen.jdbc.broker.utilities.BrokerLogger;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Thread safe Broker-Server map - Add/Delete and find server records
 */
public class DataServerMap {

	/**
	 * Guarded by this object's monitor: every access below is inside a synchronized block or
	 * synchronized method.
	 */
	private Map <String, DataServerRecord> servers = new HashMap<String, DataServerRecord>();
	Broker broker;

	public DataServerMap(Broker broker) {
		this.broker = broker;
	}
	
	/**
	 * Returns the record for lookupKey, creating it and launching its server if absent. Both paths
	 * may block: the first caller inside startServer, later ones on the pending reply, each with
	 * serverLaunchTimeout as its wait limit.
	 */
	public DataServerRecord lookupOrCreate(final String lookupKey, 
			final String driver, final String jvmPath, final String jvmArgs, final String jvmClasspath, 
			BrokerLogger log) {

	    DataServerRecord dsRecord = null;
	    boolean found = false;

        // synchronized only around the map manipulation..
        // if a new server record is created, start the server later.
        synchronized (this) {
            dsRecord = servers.get(lookupKey);
            if (dsRecord == null) {
                found = false;
                dsRecord = new DataServerRecord(broker, lookupKey, driver);
                // The id is set before the record can be found, so a second request waits on it.
                dsRecord.serverId = new PendingReply(dsRecord).getId();
                servers.put(lookupKey, dsRecord);
            }
            else {
                found = true;
            }
        }

        if (!found) {
            /* The address of the Server to listen on */
            final String brokerAddress = "localhost:"+broker.config.serverListenerPort;
            
            if (log.isInfoLoggable()) {
                log.startLogMessage("Matching Data Server not found, start new Data Server");
                log.addLogPair("Lookup Key", lookupKey);
                log.addLogPair("Driver",driver);
                log.addLogPair("JVMPath", jvmPath);
                log.addLogPair("JVMArgs", jvmArgs);
                log.addLogPair("JVMClasspath", jvmClasspath);
                log.log(Level.INFO,"BrokerActiveServerMap.lookupOrCreateDataServer");
            }

            // Launch the Data Server passing the Broker port. 
            startServer(dsRecord, jvmPath, jvmArgs, jvmClasspath, brokerAddress, broker.config.brokerPingInterval, log);
        }
        else {
            // Both branches count the connection; they differ only in what is logged.
            if (dsRecord.hasDriver(driver)) {

                if (log.isInfoLoggable()) {
                    log.startLogMessage("Matching Data Server found");
                    dsRecord.logStatistics(log);
                    log.log(Level.INFO,"BrokerActiveServerMap.lookupOrCreateDataServer");
                }
                
                dsRecord.incrementConnectionCount(log);
            }
            else { // We will have to load at the server

                  if (log.isInfoLoggable()) {
                      log.startLogMessage("Matching Data Server found");
                      dsRecord.logStatistics(log);
                      log.addText("The desired Driver is not been loaded on this Data Server, but this server");
                      log.log(Level.INFO,"BrokerActiveServerMap.lookupOrCreateDataServer");
                  }
                  
                dsRecord.incrementConnectionCount(log);
			}
			
			// The reply is gone once the launch was abandoned or the server has stopped.
			PendingReply serverPending = PendingReply.find(dsRecord.serverId);
			// With no pending reply, a found record is returned at once without waiting.
			if (serverPending != null) {
				serverPending.awaitReply(log, broker.config.serverLaunchTimeout);
			}
		}
		
		return dsRecord;
	}

	/**
	 * Starts the server process with the given JVM settings and waits for its first report. On any
	 * failure the record is abandoned rather than left in the map.
	 */
	private final void startServer(final DataServerRecord dsRecord, 
			final String jvmPath, final String jvmArgs, final String jvmClasspath, 
			final String brokerAddress, final int brokerHeartbeat, 
			final BrokerLogger log) {

		// The reply is fetched before the launch, so the wait below uses the reply created for
		// this record.
		PendingReply serverPending = PendingReply.find(dsRecord.serverId);
		int serverId = dsRecord.serverId;
		final String lookupKey = dsRecord.lookupKey;
		
		try {
			// The launch runs as a privileged action, so a security manager checks this code's
			// permissions rather than the caller's.
			dsRecord.serverProcess = AccessController.doPrivileged(new PrivilegedExceptionAction<Process>() {
	
				@Override
				public Process run() throws Exception {
	
					/* java home directory */
					final File javaHomeDir = new File(jvmPath);
					final File javaBinDir = new File(javaHomeDir, "bin");
	
					if (!javaHomeDir.isDirectory()) {
	                    log.startLogMessage("Could not start Data Server");
	                    log.addLogPair("Lookup Key", lookupKey);
	                    log.addLogPair("JVMPath", jvmPath);
	                    log.addLogPair("JVMArgs", jvmArgs);
	                    log.addLogPair("JVMClasspath", jvmClasspath);
	                    log.addText("The java.home property does not represent a valid path to the java executable.");
	                    log.log(Level.SEVERE,"BrokerActiveServerMap.startConnectServer");
						return null;
					}
					if (log.isConfigLoggable()) {
						log.startLogMessage("About to launch the server")
						   .log(Level.CONFIG,"BrokerActiveServerMap.startConnectServer");
					}
					final List<String> args;
					args = new ArrayList<>();
					// Without a launcher the bin directory itself is run, which fails to start.
					String javaExecutable = BrokerConfig.findJavaExecutable(javaHomeDir);
					args.add((javaExecutable == null ? javaBinDir : new File(javaBinDir, javaExecutable)).getAbsolutePath());

					// jvmArgs is split on single whitespace characters and empty pieces are
					// dropped; for example, "-Xmx512m  -Dx=1" yields two arguments. Quotes are not
					// honored, so no argument can contain a space.
					for(String arg : jvmArgs.split("[ \t\r\n]"))
					{
						if(!arg.isEmpty())
						{
							args.add(arg);
						}
					}
					args.add("-cp");
					args.add(jvmClasspath);
					args.add("com.ellefen.cassandracloud.sql.Server");
					args.add("--port");
					args.add("0");
					args.add("--brokeraddr");
					args.add(brokerAddress);
					args.add("--brokerheartbeat");
					args.add(Integer.toString(brokerHeartbeat));
					args.add("--brokerserverid");
					// Passes the id of the pending reply created for this record, which lets the
					// server's report be matched back to it.
					args.add(Integer.toString(serverId));
					args.add("--nullerror");
					args.add("true");
					args.add("--nulloutput");
					args.add("true");

					final ProcessBuilder pb = new ProcessBuilder(args.toArray(new String[args.size()]));
					// Merges stderr into stdout so one stream carries all process output.
					pb.redirectErrorStream(true);

					if (log.isConfigLoggable()) {
						String command = String.join(" ", args.toArray(new String[0]));
						log.startLogMessage(command).log(Level.CONFIG, "BrokerActiveServerMap.startConnectServer");
					}

					return pb.start();
				}
			});
		}
		catch (PrivilegedActionException pae) {
            // Only the log is guarded by the level check; abandon runs regardless.
            if (log.isSevereLoggable()) {
                Exception e = pae.getException();
                log.startLogMessage("Could not start Data Server");
                log.addLogPair("Lookup Key", lookupKey);
                log.addLogPair("JVMPath", jvmPath);
                log.addLogPair("JVMArgs", jvmArgs);
                log.addLogPair("JVMClasspath", jvmClasspath);
                log.addText(e.getMessage());
                log.log(Level.SEVERE,"BrokerActiveServerMap.startConnectServer");
            }
            abandon(dsRecord);
    	   return;			
		}
		// No process was started, so no reply will come.
		if (dsRecord.serverProcess == null) {
			abandon(dsRecord);
			return;
		}
		
        if (log.isInfoLoggable()) {
            log.startLogMessage ("Waiting for Data Server initial reply");
            log.addLogPair("Lookup Key", lookupKey);
            log.addLogPair("JVMPath", jvmPath);
            log.addLogPair("JVMArgs", jvmArgs);
            log.addLogPair("JVMClasspath", jvmClasspath);
            log.log(Level.INFO,"BrokerActiveServerMap.startConnectServer");
		}

		// Waits up to serverLaunchTimeout for the server's first report; a false result means none
		// came.
		if (!serverPending.awaitReply(log, broker.config.serverLaunchTimeout)) {
			if (log.isSevereLoggable()) {
				log.startLogMessage("Data Server did not report within the launch timeout");
				log.addLogPair("Lookup Key", lookupKey);
				log.log(Level.SEVERE,"BrokerActiveServerMap.startConnectServer");
			}
			abandon(dsRecord);
		}
	}

	/**
	 * Forgets a server that failed to start, so a later request launches another and a late
	 * heartbeat from it is refused; requests waiting on it are released without a host.
	 */
	private final synchronized void abandon(final DataServerRecord dsRecord) {
		// The two-argument remove drops the entry only if it still maps to this record, so a newer
		// record under the same key survives.
		servers.remove(dsRecord.lookupKey, dsRecord);
		PendingReply serverPending = PendingReply.remove(dsRecord.serverId);
		if (serverPending != null) {
			// Waking the waiters lets other requests for this key return at once instead of
			// waiting out their timeout.
			serverPending.signalReady();
		}
	}
	

	/**
	 * Remove the server record stored under the given lookup key.
	 */	
	final synchronized void removeServer (final String lookupKey) { 
		// Removes whatever record is stored under the key, without the identity check that abandon
		// uses.
		servers.remove(lookupKey); 
	}
	
	/**
	 * Counts only mapped records, which the broker's monitor reads as active servers.
	 */
	final synchronized int size () { 
		return servers.size(); 
	}
}
