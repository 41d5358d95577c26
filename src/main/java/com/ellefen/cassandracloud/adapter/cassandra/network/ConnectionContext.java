/*
 * Supplies a connection with its shared resources: scratch string, byte and char buffers, logger,
 * tracer, version, options and error factory. NativeConnection reads the options and the error
 * factory from it once, while its constructor runs.
 */
package com.ellefen.cassandracloud.adapter.cassandra.network;

import com.ellefen.cassandracloud.adapter.LimitCounter;
import com.ellefen.cassandracloud.adapter.cassandra.ConnectionOptions;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.sql.lib.DebugTracer;

import java.util.logging.Logger;

public interface ConnectionContext {
    public StringBuilder getStringBuilder();
    
    public byte[] getByteBuffer(int length);
    
    public char[] getCharBuffer(int length);
    
	public Logger getLogger();
	
	public DebugTracer getConnectionInfo();
	
	public int getVersion();

	public ConnectionOptions getConfig();
	
	public void reset();
	
	CassandraErrorFactory getErrorFactory();
    
    public LimitCounter getConnection();

}
