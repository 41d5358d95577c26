/*
 * Reads protocol bytes from the connection's socket input stream for InputBuffer's fill,
 * readString and seek. Read timeouts surface as error 1029, while other I/O failures and end of
 * stream surface as error 1001. Every byte read or skipped is added to bytesRead, which seek
 * compares against the absolute offset it is asked to reach.
 */
package com.ellefen.cassandracloud.adapter.cassandra.network;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.UtilException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class SocketInputBuffer extends InputBuffer {
	public static String revision = "$Revision$";

	public InputStream input;
	/*
	* Constructor
	*/
	public SocketInputBuffer(NativeConnection conn, int buffSize) {
		super(conn,buffSize);

		try {
			input = conn.socket.getInputStream();
		} catch (Exception ex) {
		}
	}

	/* (non-Javadoc)
	 * @see com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer#readFromStream(byte[], int, int)
	 */
	@Override
	protected int readFromStream(byte[] buf, int offset, int nbrBytesSet) throws DriverException {
		int size = -1;

		try {
			size = input.read(buf, offset, nbrBytesSet);
		} catch (InterruptedIOException ex1) {
			throw connection.errorFactory.fromUtilException( new UtilException(1029) );
		} catch (IOException e) {
			UtilException ecx = new UtilException(1001,true);
			throw connection.errorFactory.fromUtilCommunicationException(ecx);
		}

		// End of stream is thrown here, so InputBuffer.fill never receives -1 from this class.
		if(size == -1) {
			throw connection.errorFactory.fromUtilException( new UtilException(1001,true) );			
		}
		bytesRead += size;
		return size;
	}

	/* (non-Javadoc)
	 * @see com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer#skipRaw(int)
	 */
	@Override
	protected void skipRaw(int skip) throws DriverException {

		try {
			// skipNBytes skips all of them, or fails at the end of the stream.
			this.input.skipNBytes(skip);
			// Counting skipped bytes keeps bytesRead equal to the stream offset that seek measures
			// from.
			this.bytesRead += skip;
		} catch (Exception ex) {
			UtilException ecx = new UtilException(1001,ex.getMessage(),true);
			throw connection.errorFactory.fromUtilException(ecx);
		}

		return;
	}
}
