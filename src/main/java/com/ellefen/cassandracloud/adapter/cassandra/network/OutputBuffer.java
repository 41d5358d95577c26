package com.ellefen.cassandracloud.adapter.cassandra.network;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.UtilException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Builds one outgoing message in a byte array and writes it to the socket in a single send. Only
 * writeRaw grows the buffer; it leaves ROOM bytes free for the fixed-size fields that follow.
 */
public class OutputBuffer {
	private static String revision = "$Revision$";

	public NativeConnection connection;

	private OutputStream out;

	protected byte[] buffer;
	protected int position;

	int capacity;

	static final int ROOM = 64;

	/*_*********************************************
	* @constructor
	******************************************************/
	public OutputBuffer(NativeConnection connection, int bufferSize) {
		this.connection = connection;

		this.capacity = bufferSize;
		this.buffer = new byte[this.capacity];
		try {
			this.out = connection.socket.getOutputStream();
		} catch (Exception ex) {
		}

		return;
	}

	/*_*****************************************************************
	* Get current message length that is used to set header length.
	*******************************************************************/
	public int getPosition() {
		return this.position;
	}

	/*_*****************************************************************
	* Reset current message lenght after message length set.
	*******************************************************************/
	public void setPosition(int position) {
		this.position = position;

		return;
	}

	/*_*****************************************************************
	* Ensure message buffer has the enough size.
	*******************************************************************/
	public void ensureCapacity(int nbrBytesSizeRequired) {
		if (this.buffer.length < nbrBytesSizeRequired) {
			// + binds tighter than &, so this adds 4K then rounds down to 4K, e.g. 5000 gives
			// 8192. Contents are discarded and position goes back to 0.
			this.buffer = new byte[nbrBytesSizeRequired + 4 * 1024 & 0x7ffff000];
		}
		this.position = 0;

		return;
	}

	/*_*****************************************************************
	* Grow message buffer based on required length specified.
	*******************************************************************/
	public void grow(int growSize) {
		if (this.buffer.length < growSize) {
			byte[] temp = this.buffer;
			// Same rounding as ensureCapacity, but keeps bytes up to position.
			this.buffer = new byte[growSize + 4 * 1024 & 0x7ffff000];
			System.arraycopy(temp, 0, this.buffer, 0, this.position);
		}
		return;
	}

	/*_*****************************************************************
	* Write message length used for message header.
	*******************************************************************/
	public void writeLength(int length) {
		int pos = this.position;
		// Writes at the current position with no growth check; used for the header length field,
		// big-endian.
		buffer[pos++] =  (byte)(length >> 24);
		buffer[pos++] =  (byte)(length >> 16);
		buffer[pos++] =  (byte)(length >> 8);
		buffer[pos++] =  (byte)(length);
		this.position += 4;
		return;
	}

	/*_*****************************************************************
	* Write boolean value.
	*******************************************************************/
	public void writeBoolean(boolean b, short protocolVersion) {
		// protocolVersion is not used; one byte, 1 or 0.
		this.buffer[this.position++] = (b ? (byte) 1 : (byte) 0);

		return;
	}

	/*_*****************************************************************
	* Write a single byte.
	*******************************************************************/
	public void writeByte(byte value) {
		this.buffer[this.position++] = value;
		return;
	}

	/*_*****************************************************************
	* Write double number.
	*******************************************************************/
	public void writeDouble(double number) {
		long bits = Double.doubleToLongBits(number);
		int pos = this.position;
		buffer[pos++] =  (byte)(bits >> 56);
		buffer[pos++] =  (byte)(bits >> 48);
		buffer[pos++] =  (byte)(bits >> 40);
		buffer[pos++] =  (byte)(bits >> 32);
		buffer[pos++] =  (byte)(bits >> 24);
		buffer[pos++] =  (byte)(bits >> 16);
		buffer[pos++] =  (byte)(bits >> 8);
		buffer[pos++] =  (byte)(bits);
		this.position += 8;

		return;
	}

	/*_*****************************************************************
	* Write short data.
	*******************************************************************/
	public void writeShort(short value) {
		int pos = this.position;
		buffer[pos++] =  (byte)(value >> 8);
		buffer[pos++] =  (byte)(value);
		this.position += 2;
		return;
	}

	/*_*****************************************************************
	* Write integer data.
	********************************************************************/
	public void writeInt(int value) {
		int pos = this.position;
		buffer[pos++] =  (byte)(value >> 24);
		buffer[pos++] =  (byte)(value >> 16);
		buffer[pos++] =  (byte)(value >> 8);
		buffer[pos++] =  (byte)(value);
		this.position += 4;

		return;
	}

	/*_*****************************************************************
	* Write long data.
	********************************************************************/
	public void writeLong(long value, short protocolVersion) {
		int pos = this.position;
		buffer[pos++] =  (byte)(value >> 56);
		buffer[pos++] =  (byte)(value >> 48);
		buffer[pos++] =  (byte)(value >> 40);
		buffer[pos++] =  (byte)(value >> 32);
		buffer[pos++] =  (byte)(value >> 24);
		buffer[pos++] =  (byte)(value >> 16);
		buffer[pos++] =  (byte)(value >> 8);
		buffer[pos++] =  (byte)(value);
		this.position += 8;

		return;
	}

	/*_*****************************************************************
	* Write raw strings.
	********************************************************************/
	private final void writeRaw(byte[] strByte, int strLength) {
		// Grows when the data and ROOM more bytes would reach the end of the buffer, so the copy
		// below and the fixed-size writes after it stay within bounds.
		if (strLength + this.position + ROOM >= this.buffer.length) {
			grow(strLength + this.position + ROOM);
		}//if

		int pos = this.position;

		for (int byteIndex = 0; byteIndex < strLength; byteIndex++) {
			buffer[pos++] = strByte[byteIndex];
		}
		this.position += strLength;

		return;
	}//writeRaw

	/*_*****************************************************************
	* Write string data.
	********************************************************************/
	public void writeString(String value) {
		int pos = this.position;

		byte[] strByte = null;
		try {
			strByte = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// The prefix is two bytes, so lengths over 65535 are written truncated while all bytes are
		// still appended.
		int strLength = strByte.length;

		// The length prefix fits in the ROOM the previous writeRaw left; writeRaw then grows.
		buffer[pos++] =  (byte)(strLength >> 8);
		buffer[pos++] =  (byte)(strLength);
		this.position += 2;  //short integer length

		writeRaw(strByte, strLength);
		return;
	}//writeString

	/*_*****************************************************************
	* Write long string data.
	********************************************************************/
	public void writeLongString(String value) {
		int pos = this.position;

		byte[] strByte = null;
		try {
			strByte = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		int strLength = strByte.length;
		buffer[pos++] =  (byte)(strLength >> 24);
		buffer[pos++] =  (byte)(strLength >> 16);
		buffer[pos++] =  (byte)(strLength >> 8);
		buffer[pos++] =  (byte)(strLength);
		this.position += 4;

		writeRaw(strByte, strLength);
		return;
	}//writeLongString

	/*_*****************************************************************
	* Write bytes.
	* The length of bytes data will be appended.
	********************************************************************/
	public void writeShortBytes(byte[] value) {
		int pos = this.position;

		int strLength = value.length;

		buffer[pos++] =  (byte)(strLength >> 8);
		buffer[pos++] =  (byte)(strLength);
		this.position += 2;

		writeRaw(value, strLength);
		return;
	}//writeShortBytes

	/*_*****************************************************************
	* Write long bytes data.
	********************************************************************/
	public void writeLongBytes(byte[] value) {
		int pos = this.position;

		int strLength = value.length;

		buffer[pos++] =  (byte)(strLength >> 24);
		buffer[pos++] =  (byte)(strLength >> 16);
		buffer[pos++] =  (byte)(strLength >> 8);
		buffer[pos++] =  (byte)(strLength);
		this.position += 4;

		writeRaw(value, strLength);
		return;
	}//writeLongBytes

	/*_*****************************************************************
	* Write string list data.
	********************************************************************/
	public void writeStringList(String[] data) {
		// The count is cast to short, so more than 32767 entries gives a negative count and the
		// loop writes none.
		short listSize = (short) data.length;

		writeShort(listSize);
		for (int strIndex = 0; strIndex < listSize; strIndex++) {
			writeString(data[strIndex]);
		}

		return;
	}//writeStringList

	/*_*****************************************************************
	* Write string-string pair list data.
	********************************************************************/
	public void writeStringPairs(String[][] data, short size) {
		writeShort(size);
		for (int strIndex = 0; strIndex < size; strIndex++) {
			writeString(data[strIndex][0]);
			writeString(data[strIndex][1]);
		}

		return;
	}//writeStringPairs

	/*_*****************************************************************
	* Send message to socket .
	********************************************************************/
	public void send(int sendOffset, int sendLength) throws DriverException {
		// Zero-length sends skip the socket entirely.
		if (sendLength == 0) {
			return;
		}
		
		try {
			
			this.out.write(this.buffer, sendOffset, sendLength);
			this.out.flush();
			return;
		} catch (InterruptedIOException ex1) {
			// A timed-out write and other IO errors are both reported as code 1018; only the
			// message differs.
			String ex1Msg = UtilException.getMessageText(1033, (String) null);
			UtilException ex = new UtilException(1018, ex1Msg);
			throw connection.errorFactory.fromUtilException(ex);
		} catch (IOException ex2) {
			UtilException ex = new UtilException(1018, ex2.getMessage());
			throw connection.errorFactory.fromUtilException(ex);
		}
	}

	/*_*****************************************************************
	* Send message to socket.
	********************************************************************/
	public void flush() {
		// Sends the whole message from 0 to position; position is not reset here.
		send(0, this.position);
		return;
	}

}
