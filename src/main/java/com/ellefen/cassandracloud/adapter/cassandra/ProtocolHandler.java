package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.ProtocolSession;

/**
 * Interface implemented by handler for native protocol data. The handler
 * writes data to and reads data from the native protocol buffer.
 */
public interface ProtocolHandler {
	static String revision = "$Revision$";

    /**
     * Shared empty argument array so that callers need not allocate one each time.
     */
    final static Object[] EMPTY_ARGS = new Object[0];

    /**
     * Send data to the native protocol buffer.
     * @param buffer the native protocol buffer
     */
    public void write(InputBuffer buffer) throws DriverException;

    /**
     * Get data from the native protocol buffer.
     * 
     * @param buffer the native protocol buffer
     * @param col the column being read
     * @param flag handler specific flag
     * 
     * @return the handler's status code
     */
    public int execute(InputBuffer buffer, ColumnDescriptor col, boolean flag)
              throws DriverException;

    /**
     * Returns the value acquired by executing the handler.
     * 
     * @return the value.
     */
    public Object getValue();
    
    /**
     * Returns the value acquired by executing the handler as bytes.
     * 
     * @return the byte[] of the value.
     */
    public byte[] getBytes();

    /**
     * Returns the index of the value to be retrieved.
     * 
     * @return the index
     */
    public int getIndex();

    /**
     * Sets the index of the value to be retrieved.
     * 
     * @param index the index
     */
    public void setIndex(int index);

    /**
     * Returns the session that decodes the text of values.
     * 
     * @return the session
     */
    public ProtocolSession getSession();

    /**
     * Convert a value to the desired type.
     * @param value the value to convert
     * @return converted value
     */
    public Object convert(Object value);
}
