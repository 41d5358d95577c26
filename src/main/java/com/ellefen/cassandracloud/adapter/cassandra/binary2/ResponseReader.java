/*
 * Reads response frames from a native connection. readHeader checks the version and second header
 * byte, takes the flags, records where the frame ends, and turns error frames into thrown server
 * errors. stop skips whatever is left of the current frame. flush either drains a whole frame or
 * moves its unread bytes into a private buffer so the connection can be released while the rows
 * are still read.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolVersionException;
import com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection;
import com.ellefen.cassandracloud.adapter.cassandra.network.ChannelInputBuffer;
import com.ellefen.cassandracloud.adapter.cassandra.network.SocketInputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;

public class ResponseReader extends AbstractTransport {
	protected byte version;
	public static String revision = "$Revision$";
	protected int bodyLength = 0;
	protected int[] ints = new int[2];
	protected long[] longs = new long[2];
	ChannelInputBuffer buffer = null;

	public ResponseReader(NativeConnection connection) {
		super(connection);
		// Every header's first byte must equal this value, or readHeader throws
		// ProtocolVersionException.
		this.version = (byte) 0x82;
	}


	@Override
	public int readHeader() {
		bodyLength = 0;
		// version
		byte ver = super.stream.readByte();
		if (ver != version) {
			throw new ProtocolVersionException(version, ver);
		}
		if (super.stream.readByte() != 0) {
			throwProtocolError();
		}
		// The third header byte is read only to keep the stream aligned.
		super.stream.readByte();
		
		byte flags = super.stream.readByte();
		// The header is four single bytes plus a four-byte length, so bodyLength is the frame's
		// end counted from its first byte: a 20-byte body gives 28.
		bodyLength = super.stream.readInt() + 8;
		// a zero value marks an error response
		if (flags == 0) {
			readError();
		}
		return flags;
	}

	protected void readError() throws DriverException {
		int code = super.stream.readInt();
		String text = super.stream.readString();
		// Each listed code's extra fields are consumed; only the two timeout codes add them to the
		// message text.
		if (code == 0x1000) {
			super.stream.readShort();
			super.stream.readInt();
			super.stream.readInt();
		} else if (code == 0x1100) {
			short cl = super.stream.readShort();
			int acks = super.stream.readInt();
			int reqs = super.stream.readInt();
			String wt = super.stream.readString();
			text += ( " - Timeout exception during a write request. Consistency Level: " + cl + ", Acknowledging Nodes: " + acks + ", Required Nodes: " + reqs + ", Write Type: " + wt);
		}
		else if (code == 0x1200){
			short cl = super.stream.readShort();
			int acks = super.stream.readInt();
			int reqs = super.stream.readInt();
			byte present = super.stream.readByte();
			text += ( " - Timeout exception during a read request. Consistency Level: " + cl + ", Acknowledging Nodes: " + acks + ", Required Nodes: " + reqs + ", Data Present: " + (present != 0));
        }
        else if (code == 0x2400){
           super.stream.readString();
           super.stream.readString();
        }
		// Skips the rest of the frame before throwing, so the stream is left at the next frame.
		stop();

		CassandraErrorFactory.throwServerError(code, text);

	}

	@Override
	public void throwProtocolError() throws DriverException {
		stop();

		throw CassandraErrorFactory.createProtocolError();
	}

	@Override
	public String readText() {
		int count = super.stream.readInt();
		// A negative length stands for a null value.
		if (count < 0) {
			return null;
		} else {
		    return  super.stream.readString(count);
		}		

	}

	@Override
	public void stop() throws DriverException {
		// bodyLength 0 means no header is pending, so there is nothing to skip.
		if (bodyLength != 0) {
			super.stream.seek(bodyLength);
		}
	}

	@Override
	public void flush() throws DriverException {
		NativeConnection connection = super.stream.connection;

		// No header has been read yet, so a whole frame is read and discarded.
		if (bodyLength == 0) {
			readHeader();
			stop();
			connection.state = null;
			return;
		}
		int available = super.stream.limit - super.stream.position;
		// available is the bytes already buffered; remaining is the frame bytes still on the
		// socket.
		int remaining = this.bodyLength - super.stream.bytesRead;

		if ((available == 0) && (remaining == 0)) {
			connection.state = null;
			// restore the original stream
			super.stream = super.channel;
			return;
		}

		if (buffer == null) {
			// Created once at 24 KiB and reused through reset on later calls.
			buffer = new ChannelInputBuffer(connection, 24 * 1024);
		} else {
			buffer.reset();
		}

		// Carries the byte count over so that later bodyLength comparisons stay valid against the
		// new buffer.
		buffer.bytesRead = super.stream.bytesRead;
		if (available > 0) {
			System.arraycopy(super.stream.buffer,
					super.stream.position, buffer.buffer, 0,
					available);
			buffer.limit = available;
		}
		if (remaining > 0) {
			// The cast requires the current stream to be the socket-backed buffer whenever frame
			// bytes are still unread.
			buffer.fillFrom(((SocketInputBuffer) super.stream).input,
					remaining);
		}
		connection.state = null;
		// Later reads of this frame come from the copy; a later flush with nothing left restores
		// the channel stream.
		super.stream = buffer;
	}
}
