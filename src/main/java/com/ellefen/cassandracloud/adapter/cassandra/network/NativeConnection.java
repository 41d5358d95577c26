/*
 * Opens a socket to the server from the context's options, either plain TCP or SSL, then sets up
 * the string decoder and a 64K output buffer on that socket. SSL is used when the encryption
 * method is "ssl" or a secure connect bundle is given. A bundle supplies the key and trust stores
 * and, through SecureConnectMetaData, the host and port to connect to, while the value
 * "useconninfo" builds that metadata from the properties, server name and port instead. A
 * UtilException raised anywhere in setup becomes a connection error from the context's error
 * factory. Input buffers from createInputBuffer and the output buffer share this one socket.
 */
package com.ellefen.cassandracloud.adapter.cassandra.network;

import com.ellefen.cassandracloud.adapter.cassandra.ConnectionOptions;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraProtocol;
import com.ellefen.cassandracloud.adapter.cassandra.SecureConnectAdapter;
import com.ellefen.cassandracloud.adapter.cassandra.SecureConnectBundle;
import com.ellefen.cassandracloud.adapter.cassandra.SecureConnectMetaData;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.CharDecoder;
import com.ellefen.cassandrautil.ProtocolSession;
import com.ellefen.cassandrautil.SocketUtil;
import com.ellefen.cassandrautil.StringEncodeBuffer;
import com.ellefen.cassandrautil.StringUtil;
import com.ellefen.cassandrautil.UtilException;

import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

public class NativeConnection {
	private static String revision = "$Revision$";

	Socket socket;  //Java Socket
	
	ConnectionContext context;

	/**
	 * Set after the socket is open; InputBuffer.readString uses it to decode strings that fit in
	 * the bytes already buffered.
	 */
	public ProtocolSession factory;  // decodes received bytes into strings
	public byte version;

	/**
	 * Taken from factory; InputBuffer.readString resets it and feeds it chunks when a string spans
	 * buffer refills.
	 */
	public CharDecoder codec;

	public boolean useSsl;
	public CassandraProtocol state = null;
	public CassandraErrorFactory errorFactory;
	public  int packetLimit;
	public int timeout;

	OutputBuffer output;

	/**
	 * nbrMillisSecToWaitConnect is used both as the socket-creation timeout and as the read
	 * timeout; -1 leaves the read timeout unset.
	 */
	public NativeConnection(ConnectionContext context, byte cqlVersion, long nbrMillisSecToWaitConnect ) throws DriverException {

		this.context = context;
		ConnectionOptions config = context.getConfig();
		errorFactory = context.getErrorFactory();

		try {
				// TCP Socket connection parameters
				Properties cProp = new Properties();

				cProp.setProperty("TCPSOCKETLINGER", "" + config.getTcpSocketLinger());
				
		        String serverName = config.getServerName();
		        int portNumber = config.getPortNumber();
			    
			    cProp.setProperty("CREATESOCKETTIMEOUT", String.valueOf(nbrMillisSecToWaitConnect));
			    
		        String secureBundle = StringUtil.nullIfEmpty(config.getSecureConnectBundle());
		        
		        
		        // The method name is compared case-insensitively, and any non-null bundle forces
		        // SSL even when the method is not "ssl".
		        this.useSsl =  (config.getEncryptionMethod().toLowerCase().compareTo("ssl") == 0 || secureBundle != null);
		        
		        if (useSsl) {
		        	cProp.setProperty("VALIDATESERVERCERTIFICATE", (config.getValidateServerCertificate().booleanValue() ? "true" : "false"));
		        	cProp.setProperty("HOSTNAMEINCERTIFICATE", config.getHostnameInCertificate());

		        	SecureConnectMetaData rConnect = null;
		        	// Matched case-insensitively; this value means no bundle file is read and the
		        	// host, port and stores come from the connection options.
		        	Boolean useConninfo = (secureBundle != null && "useconninfo".equalsIgnoreCase(secureBundle));
		        	SecureConnectBundle secureBundleObject = null;
		        	if (! useConninfo && secureBundle != null) {
		        		// Use secure bundle
		        		try {
		        			secureBundleObject = new SecureConnectBundle(secureBundle, this.context);
		        			cProp.setProperty("KEYSTORE", secureBundleObject.getKeyStore());
		        			cProp.setProperty("KEYSTOREPASSWORD", secureBundleObject.getKeyStorePassword());

		        			cProp.setProperty("TRUSTSTORE", secureBundleObject.getTrustStore());
		        			cProp.setProperty("TRUSTSTOREPASSWORD", secureBundleObject.getTrustStorePassword());
		        		} catch (Exception e) {
		        			throw errorFactory.createConnectionError( e.getMessage() );
		        		}		        	
		        	} else {
		        		// Runs both for "useconninfo" and for SSL with no bundle; only this path
		        		// sets KEYPASSWORD.
		        		cProp.setProperty("KEYSTORE", config.getKeyStore());
		        		cProp.setProperty("KEYSTOREPASSWORD", config.getKeyStorePassword());		    
		        		cProp.setProperty("KEYPASSWORD", config.getKeyPassword());		    
		        		cProp.setProperty("TRUSTSTORE", config.getTrustStore());
		        		cProp.setProperty("TRUSTSTOREPASSWORD", config.getTrustStorePassword());
		        	}
		        	try {
			        	if(useConninfo) {
			        		//Map property values
			        		rConnect = new SecureConnectMetaData(cProp, serverName, portNumber, this.context);
			        	} else if (secureBundleObject != null) {
		        			rConnect = new SecureConnectMetaData(secureBundleObject, this.context);
		        			// Only the bundle path adds the in-memory store to the socket
		        			// properties.
		        			cProp.put("__MEMORYSTORE", secureBundleObject.getMemoryStore());
		        		}
		        	} catch (Exception e) {
		        		throw errorFactory.createConnectionError( e.getMessage() );
		        	}
		        	
		        	
		        	// Create an SSL socket
		        	if (rConnect != null) {
			            // With metadata, the socket connects to the metadata's host and port, not
			            // to the configured server name and port.
			            this.socket = SocketUtil.createSecureSocket(rConnect.getHost(), rConnect.getPort(), cProp, new SecureConnectAdapter(rConnect));
		        	} else {
		        		// Plain SSL to the configured server, using only the stores set in cProp.
		        		this.socket = SocketUtil.createSslSocket(serverName, portNumber, cProp);
		        	}
		        } else {
		        	
		            // Establish a TCP socket connection to the Cassandra server 
					this.socket = SocketUtil.createSocket(serverName, portNumber, cProp); //host, port, TimeoutProps
		        }		        
		        // Set the tcp socket's options
		        SocketUtil.configureSocket(this.socket, cProp, 0, 0);
				
	            if (-1L != nbrMillisSecToWaitConnect) {
	                try {
	                    // Values above Integer.MAX_VALUE are clamped, e.g. 3000000000 ms becomes
	                    // 2147483647; a failure to set the timeout is ignored.
	                    this.socket.setSoTimeout((nbrMillisSecToWaitConnect > 2147483647L) ? Integer.MAX_VALUE : (int)nbrMillisSecToWaitConnect);
	                }
	                catch (SocketException ex2) {}
	            }
	            
		        this.factory = new StringEncodeBuffer();
		        this.codec  = this.factory.getDecoder();
				this.packetLimit  = this.factory.getPacketLimit();  

				// Must come after the socket is assigned, because OutputBuffer takes the socket's
				// output stream in its constructor; 64 * 1024 gives a 65536-byte initial buffer.
				output = new OutputBuffer(this, 64 * 1024); //1K * 64 = 64K

				this.version = cqlVersion;
		}
		catch (UtilException ecx) {
			throw errorFactory.createConnectionError( ecx.getMessage() );
		}	
	}
	
	/**
	 * Zero means wait indefinitely for reads; this replaces any timeout set in the constructor.
	 */
	public void setSocketTimeout(int nbrMillisSecToWaitRead) throws SocketException {
		//set socket read timeout. set milliseconds to zero value for INFINITE wait.		
		socket.setSoTimeout(nbrMillisSecToWaitRead);
		return;		
	}

	/**
	 * Errors from closing the socket are swallowed; afterwards getOutput returns null.
	 */
	public void close() {
		try {
			socket.close();
		} catch (final Exception ex1) {

		} 

		output = null;
		factory = null;
		return;
	}
	
	public java.net.Socket getSocket() {
		return socket;
	}

	public void setTimeout(int timeout) {
        this.timeout = timeout;
	}

	/**
	 * Each call makes a new 24576-byte buffer whose bytesRead starts at 0, reading from the same
	 * socket stream.
	 */
	public InputBuffer createInputBuffer() {
		return new SocketInputBuffer(this, 24 * 1024);  //24576
	}

	public OutputBuffer getOutput() {
		return this.output;
	}

}
