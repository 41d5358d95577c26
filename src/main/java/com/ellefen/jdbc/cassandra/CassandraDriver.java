package com.ellefen.jdbc.cassandra;

import com.ellefen.jdbc.cassandrabase.DriverInfo;
import com.ellefen.jdbc.cassandracloud.CloudConnection;
import com.ellefen.jdbc.cassandracloud.CloudDriver;
import com.ellefen.portal.api.ResponseAPI;

public class CassandraDriver extends CloudDriver {
	/**
	 * Register the CassandraDriver.
	 */
	static {
		// Registering in the static initializer means that loading this class is enough to make
		// the driver available.
		registerDriver(new CassandraDriver());
	}

	/**
	 * Exercise the CassandraDriver functionality when running from a command
	 * line.
	 * <p>
	 * 
	 * @param args An array of arguments.
	 */
	public static void main(String args[]) {
		try {
			CassandraDriver driver = new CassandraDriver();
			runDriver(driver);
		} catch (Exception e) {
			// Only the message is printed, without a stack trace.
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Find an identifier that groups together connections to a common server. This
	 * implementation of the method first looks for an identifier corresponding to
	 * the URL parameters; if none is found, the method uses a combination of the
	 * servername and port number.
	 *
	 * @param info URL information, as a property set.
	 * @return A string identifying a common connection destination.
	 */
	@Override
	protected String getServerKey(DriverInfo info) {
		// A key taken from the URL parameters wins over the host and port.
		String serverKey = CloudConnection.findServerKey(info);
		if (serverKey == null) {
			String servername = info.getProperty("servername");
			String portnumber = info.getProperty("portnumber");
			// For example, servername db1 and portnumber 9042 give "db1_9042". A missing property
			// shows up as the text null.
			serverKey = servername + "_" + portnumber;
		}
		return serverKey;
	}
	
	/**
	 * Executing a GET request for the UI is not supported for Cassandra.
	 *
	 * @param connectionURL the URL to which the request would be sent.
	 * @return Never returns.
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public ResponseAPI executeGetForUI(String connectionURL) {
		throw new UnsupportedOperationException("CassandraDriver.executeGetForUI(String)");
	}

	/**
	 * Executing a POST request for the UI is not supported for Cassandra.
	 *
	 * @param connectionURL the URL to which the request would be sent.
	 * @param blob          Bytes comprising the body of the POST.
	 * @return Never returns.
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public ResponseAPI executePostForUI(String connectionURL, byte[] blob) {
		throw new UnsupportedOperationException("CassandraDriver.executePostForUI(String,byte[])");
	}

	/**
	 * Enabling OAuth for the UI is not supported for Cassandra.
	 * 
	 * @param port The port for which OAuth would be enabled.
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public void enableOAuthForUI(int port) {
		throw new UnsupportedOperationException("CassandraDriver.enableOAuthForUI(int)");
	}
}
