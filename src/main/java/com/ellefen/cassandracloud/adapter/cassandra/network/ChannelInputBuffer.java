package com.ellefen.cassandracloud.adapter.cassandra.network;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.StreamCache;
import com.ellefen.cassandrautil.UtilException;

import java.io.InputStream;

/**
 * Input buffer fed from a StreamCache instead of a socket: fillFrom loads data into the cache, and
 * readFromStream reads it back from streamOffset, which tracks how far the cache has been
 * consumed.
 */
public class ChannelInputBuffer extends InputBuffer {
	public static String revision = "$Revision$";

	public StreamCache reader; 		// data stream reader
	public long streamOffset;	// current read offset in the data stream


	/*
	 * @constructor
	 */
	public ChannelInputBuffer(NativeConnection connection, int buffSize) {
		super(connection, buffSize);
	}

	/*
	 * Read data from the input stream
	 * @param in - input stream
	 * @param len - length to read
	 */
	public void fillFrom(InputStream in, int len) throws DriverException{
		if(reader == null) {
			// Created lazily on the first fillFrom, so readFromStream or skipRaw before any fill
			// would dereference a null reader.
			reader = new StreamCache(64, 24576);
		}

		int size = 0;
		try {
			// Data is always loaded at cache offset 0; bytesRead below counts every byte loaded
			// across calls until reset.
			size = reader.load(0, in, len);
		}
		catch (Exception e) {
			// Socket receive failures are matched by message text and turned into a communication
			// error; any other failure is wrapped generically. A null message would throw here.
			if(e.getMessage().indexOf("recv failed") != -1 ||
			   e.getMessage().indexOf("Connection reset") != -1) {
				UtilException ecx = new UtilException(1001,true);
				throw super.connection.errorFactory.fromUtilCommunicationException(ecx);
			} else {
				throw super.connection.errorFactory.fromException(e);
			}
		}
		bytesRead += size;
		return;
	}

	/*
	 * @Override
	 *
	 * Abstract method from InputBuffer - read len of data into the given buffer from
	 * position offset
	 */
	@Override
	protected int readFromStream(byte[] buffer, int offset, int len) throws DriverException {
		int result = -1;
		try {
			result = reader.read(streamOffset, buffer, offset, len);
			// Advances by the returned count, so a -1 result would move streamOffset back by one.
			streamOffset +=  result;			
		} catch (UtilException ecx) {
			throw super.connection.errorFactory.fromUtilException(ecx);
		}

		return result ;
	}
	
	
	/*
	 * @Override
	 * 
	 * Abstract method from InputBuffer - skip certain length of data from position offset
	 */
	@Override
	protected void skipRaw(int skip) throws DriverException {
		// Only moves the cache offset; nothing is read or checked against how much the cache
		// holds.
		streamOffset += skip;
		return;
	}

	/*
	 * @Override
	 * 
	 * Clear out the stream and its current status
	 */
	@Override
	public void reset() throws DriverException {
		if(reader != null) {
			try {
				reader.clear(true);
				// Offset is rewound only when the cache was actually cleared, keeping both in
				// step.
				streamOffset = 0;
			} catch (UtilException ecx) {
				throw super.connection.errorFactory.fromUtilException(ecx);
			}
		}
		position = 0;
		limit = 0;
		bytesRead = 0;
	}

}
