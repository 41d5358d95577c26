package com.ellefen.cassandracloud.adapter.cassandra.network;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.UtilException;

/**
 * Read cache over a byte source. Valid bytes are buffer[position..limit), and bytesRead counts
 * bytes pulled from the source, used by seek for absolute offsets.
 */
public abstract class InputBuffer {
	private static String revision = "$Revision$";

	public NativeConnection connection;

	public byte[] buffer;
	protected char[] charBuffer;

	public int position;  //how much of the buffer have been used
	public int limit;  //how many valid bytes are in the buffer

	static final int DEFAULT_SIZE = 4 * 1024;

	public int mark;
	public int markLimit;

	protected InputBuffer(NativeConnection conn, int buffSize) {
		
		// The buffer is never smaller than 4K, whatever size is requested.
		this.buffer = new byte[buffSize > DEFAULT_SIZE ? buffSize : DEFAULT_SIZE]; 
		this.connection = conn;

		return;
	}

	public int bytesRead = 0;	
	
	/*_*************************************************
	* Clear the buffer state.
	********************************************************/ 
	public void reset() {
		this.limit = 0;
		this.position = limit;
		this.bytesRead = 0;
		return;
	}

	/*_*************************************************
	* Fill the cache with requested length.
	********************************************************/ 
	public void fill(int nbrBytesSet) throws DriverException {
		int requiredLength = nbrBytesSet;

		int copyLength = limit - this.position;
		if(copyLength > 0) {
			// Unread bytes are moved to the front so the read below can append after them; e.g.
			// position 100 and limit 110 move 10 bytes and ask the source for nbrBytesSet-10 more.
			System.arraycopy(this.buffer, position, this.buffer, 0, copyLength);
			limit = copyLength;
			position = 0;
			requiredLength -= copyLength;  //subtract the lefts bytes from required bytes size
		} else {
			limit = 0;
			position = 0;
		}

		while(requiredLength > 0) {
			// Reads as much as fits, so limit can end above the amount requested. A request larger
			// than buffer.length can never be met.
			int size = readFromStream(buffer, limit, buffer.length - limit);
			if(size == -1) {
				UtilException ecx = new UtilException(1001,true);
				throw connection.errorFactory.fromUtilException(ecx);
			}
			
			requiredLength -= size;
			limit += size;
		}
		return;
	}

	/*_*************************************************
	* Read bytes from the underlying stream into the buffer.
	********************************************************/ 
	protected abstract int readFromStream(byte[] buf, int offset, int nbrBytesSet) throws DriverException;
	
	/*_*************************************************
	* Skip bytes in the underlying stream.
	********************************************************/ 
	protected abstract void skipRaw(int skip) throws DriverException;
	
	/*_*************************************************
	* Read a single byte.
	********************************************************/ 
	public byte readByte() throws DriverException {
		if (limit - position < 1) {
			fill(1);
		}

		return buffer[position++];
	}

	/*_*************************************************
	* Read number of bytes from the input buffer.
	********************************************************/ 
	public int readBytes(byte[] dest, int destOffset, int len) throws DriverException {
		int fetchLength;
		int loadSize;

		int copyLen = limit - position;
		if (len <= copyLen) {
			// the buffer is large enough
			System.arraycopy(buffer, position, dest, destOffset, len);
			position += len;
		}
		else {
			fetchLength = len;
			int loadOffset = destOffset;

			// first fill out the current buffer
			System.arraycopy(buffer, position, dest, loadOffset, copyLen);
			position += copyLen;
			loadOffset += copyLen;

			// then loop to fill the dest.
			fetchLength -= copyLen;
			while (fetchLength > 0) {
				// Fetches in chunks of at most one buffer, so fill never needs more room than the
				// buffer has.
				loadSize = fetchLength < buffer.length ? fetchLength : buffer.length;
				fill(loadSize);

				System.arraycopy(buffer, position, dest, loadOffset, loadSize);

				position += loadSize;
				loadOffset += loadSize;
				fetchLength -= loadSize;
			}//while
		}
		return len;
	}//end of readBytes

	/*_*************************************************
	* Read a big-endian short.
	********************************************************/ 
	public short readShort() throws DriverException {
		int pos = position;
		int cacheLength = this.limit - pos;
		// buf is taken before fill, which keeps the same array and moves leftover bytes to index
		// 0; pos is re-read for that reason.
		byte[] buf = this.buffer;
		if (cacheLength < 2) {
			fill(2);
			pos = this.position;
		}
		this.position += 2;

		return (short) ((buf[pos] << 8) | (buf[pos + 1] & 0xff));
	}

	/*_*************************************************
	* Read a big-endian int.
	********************************************************/ 
	public int readInt() throws DriverException {
		int pos = position;
		int cacheLength = this.limit - pos;
		byte[] buf = this.buffer;
		if (cacheLength < 4) {
			fill(4);
			pos = this.position;
		}
		this.position += 4;

		return (buf[pos] << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
	}

	/*_*************************************************
	* Read a big-endian long.
	********************************************************/ 
	public long readLong() throws DriverException {
		int pos = position;
		int cacheLength = this.limit - pos;
		byte[] buf = this.buffer;
		if (cacheLength < 8) {
			fill(8);
			pos = this.position;
		}
		this.position += 8;

		return (long) buf[pos] << 56 | (long) (buf[pos + 1] & 0xff) << 48 | (long) (buf[pos + 2] & 0xff) << 40 | (long) (buf[pos + 3] & 0xff) << 32	| (long) (buf[pos + 4] & 0xff) << 24 | (long) (buf[pos + 5] & 0xff) << 16 | (long) (buf[pos + 6] & 0xff) << 8
				| (buf[pos + 7] & 0xff);
	}

	/*_*************************************************
	* Read a big-endian double.
	********************************************************/ 
	public double readDouble() throws DriverException {
		byte[] buf = this.buffer;
		int pos = this.position;
		if (limit - pos < 8) {
			fill(8);
			pos = this.position;
		}
		this.position += 8;

		long bits = (long) buf[pos] << 56 | (long) (buf[pos + 1] & 0xff) << 48 | (long) (buf[pos + 2] & 0xff) << 40 | (long) (buf[pos + 3] & 0xff) << 32	| (long) (buf[pos + 4] & 0xff) << 24 | (long) (buf[pos + 5] & 0xff) << 16 | (long) (buf[pos + 6] & 0xff) << 8
				| (buf[pos + 7] & 0xff);
		return Double.longBitsToDouble(bits);
	}

	/*_*************************************************
	* Read a string prefixed with its unsigned short length.
	********************************************************/ 
	public String readString() throws DriverException {
		// The short is masked to 0..65535 so lengths above 32767 do not come out negative.
		return readString( 0xffff & readShort() );
	}

	/*_*************************************************
	* Read a UTF-8 string of the given byte length.
	********************************************************/ 
	public String readString(int len) throws DriverException {
		String text;

		byte[] buf = this.buffer;
		int copyLength = limit - position;
		try {
			if (len <= copyLength) {
				// If the requested length of UTF8 is not larger than the length
				// in buffer, just copy UTF8 into the UTF8 buffer, and return
				// the converted UTF16.
				text = connection.factory.decode(buf, position, len);
				position += len;
			} else if (len < buf.length) {
				// If the requested length is large than the rest of UTF8 in
				// buffer, then reset internal decode buffer, and load buffer.
				connection.codec.reset();
				char[] tmpUnicode = new char[len];
				// In the first UTF8-to-UTF16 conversion, the end parameter is
				// false to indicate that more UTF8 is to be converted.
				int unicodeOffset = connection.codec.decode(buf, position, copyLength, tmpUnicode, 0, len, false);

				int skip = connection.codec.getBytesConsumed();
				position += skip;
				// In the second UTF8-to-UTF16 conversion, the end parameter is
				// true to indicate no more UTF8 need to be converted.
				// The return offset should be the same as the requested
				// UTF16 length;
				final int rest = len - skip;
				fill(rest);
				unicodeOffset += connection.codec.decode(buf, position, rest, tmpUnicode, unicodeOffset, rest, true);
				text = new String(tmpUnicode, 0, unicodeOffset);
				position += rest;
			} else {
				// len >= BUFSIZE

				if (null == this.charBuffer || this.charBuffer.length < len) {
					int newSize = len + 1024;
					// Rounds down to a multiple of 1024 after adding 1024, e.g. len 3000 gives
					// 4024, then 3072. That is still at least len+1, so the size is enough.
					this.charBuffer = new char[newSize & 0x7ffffc00];
				}
				char[] tmpUnicode = this.charBuffer;

				int tmpOffset = 0;
				int skip;
				int rest = len;
				connection.codec.reset();
				while (rest > 0) {
					copyLength = limit - position;
					if (rest > copyLength) {
						// In the first UTF8-to-UTF16 conversion, the end parameter is
						// false to indicate that more UTF8 is to be converted.
						tmpOffset += connection.codec.decode(buf, position, copyLength, tmpUnicode, tmpOffset, copyLength, false);

						skip = connection.codec.getBytesConsumed();

						len -= skip;
						position += skip;
						rest -= skip;
						// Refills at most one buffer per pass; the decoder carries partial
						// multibyte sequences across calls via end=false.
						fill(rest < buf.length ? rest : buf.length);
					} else {
						tmpOffset += connection.codec.decode(buf, position, rest, tmpUnicode, tmpOffset, rest, true);

						skip = connection.codec.getBytesConsumed();
						len -= skip;
						position += skip;
						rest = 0;
					}
				}//while
				text = new String(tmpUnicode, 0, tmpOffset);
			}//if
		}
		catch (UtilException e) {
			throw connection.errorFactory.fromUtilException(e);
		}
		return text;
	}

	/*_*************************************************
	* Move to the given absolute offset in the stream.
	********************************************************/
	public void seek(int skip) {
		// Drops cached bytes, then skips relative to bytesRead, so skip must be an absolute stream
		// offset at or after what has been read.
		this.position = this.limit;
		if( skip != this.bytesRead ) {
			this.skipRaw(skip - this.bytesRead);
		}
		this.position = this.limit;
		return;
	}

	/*_*************************************************
	* Consume the given bytes if they are next in the buffer.
	********************************************************/ 
	public boolean matches(byte[] src, int srcLength) throws DriverException {
		byte[] buf = this.buffer;
		int pos = this.position;

		if (this.limit - pos < srcLength) {
			fill(srcLength);
			pos = this.position;
		}

		for (int byteOffset = 0; byteOffset < srcLength; byteOffset++) {
			// On a mismatch position is left unchanged, so the caller can try another pattern.
			if (src[byteOffset] != buf[pos + byteOffset]) {
				return false;
			}
		}
		this.position += srcLength;

		return true;
	}

}
