/*
 * Serves one framed request buffer per execute call and returns the encoded reply bytes. A frame
 * starts with a type byte and a 4-byte big-endian message length, and execute checks both before
 * decoding the body with a RowReader. Type 31 is a connect request that opens the session, and
 * every other type goes to the session opened by an earlier successful connect. Processing
 * failures are encoded as error Results, and only a failure while encoding that reply returns the
 * fixed abortReply. With detail logging on, requests and replies are dumped as hex, the connect
 * payload is masked, and memory use is logged.
 */
package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.sql.result.Result;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.logging.Logger;

public class JniCommunicator
{
	static String revision = "$Revision$";

	private final ErrorFactory errors;
	
	/**
	 * RowWriter may replace this array with a larger one, so it is re-read after each write.
	 * execute returns this same array, so the next call overwrites what it returned.
	 */
	private byte[] buffer = new byte[4096];

	private final com.ellefen.cassandracloud.sql.lib.LogBuilder log;

	private static final byte[] abortReply = new byte[37];

	/**
	 * One type byte followed by the 4-byte length that execute reads at offset 1.
	 */
	private static final int HEADER_LENGTH = 5;
	private static final int PROTOCOL_VERSION = 17;
	static
	{
		// 02 00 00 00 25 00 00 00 00 05 00 .. 00 41 42 4F 52 54 00 .. 00
		abortReply[0] = (byte) 2;
		// total length = 37 = 0x25;
		abortReply[4] = (byte) abortReply.length;
		// reason length = 5;
		abortReply[9] = (byte) 5;
		// reason
		abortReply[20] = (byte) 'A';
		abortReply[21] = (byte) 'B';
		abortReply[22] = (byte) 'O';
		abortReply[23] = (byte) 'R';
		abortReply[24] = (byte) 'T';
	}

	/**
	 * Passed to every RowReader and RowWriter, and its time zone is logged at connect.
	 */
	private java.util.GregorianCalendar calendar = new java.util.GregorianCalendar();

	public JniCommunicator(String url, String user)
	{
		EngineSession.initialize(user, url);
		String driverName = EngineSession.getDriverName(url);
		Logger logger = Logger.getLogger("datadirect.cloud.drivercommunication." + driverName);
		this.log = new com.ellefen.cassandracloud.sql.lib.LogBuilder(logger);
		this.errors = new ErrorFactory(logger);
	}

	private EngineSession session;

	public byte[] execute(byte[] input)
	{
		if (input != null && input.length > 0)
		{
			if (log.isDetailEnabled())
				logBytes(input, true);
			if (input.length < HEADER_LENGTH)
				return abort("Invalid request buffer length");

			// For example, a 40-byte buffer that declares 32 is parsed only up to byte 32, while
			// one that declares 50 is aborted.
			int msgSize = extractInt(input, 1);
			if (msgSize < HEADER_LENGTH || msgSize > input.length)
				return abort("Invalid request message length");
			if (log.isDetailEnabled() && msgSize < input.length)
				log.begin("buffer length (" + input.length + ") is greater than message length (" + msgSize + ")").write("JniCommunicator.inputBytes");
			
			try
			{
				try
				{
					// The stream stops at msgSize, so trailing bytes past the declared message are
					// ignored.
					ByteArrayInputStream bais = new ByteArrayInputStream(input, 0, msgSize);
					DataInputStream dis = new DataInputStream(bais);
	
					int type = dis.read();
	                if ( type == 0 && input.length > 20 )
	                {
	                    checkForOldConnect( input );
	                }

	                // The reader covers the body that follows the type byte, which is msgSize - 1
	                // bytes from offset 1.
	                com.ellefen.cassandracloud.sql.rowio.RowReader rowReader = new com.ellefen.cassandracloud.sql.rowio.RowReader(input, 1, msgSize-1, calendar);
					Result reply;
					// The connect request is read without a session, since none exists yet.
					if (type == 31)
						reply = connect(Result.read(null, null, type, dis, rowReader, true));
					else
					{
						Result request = Result.read(session, null, type, dis, rowReader, true);
						reply = session.process(request);
					}

					com.ellefen.cassandracloud.sql.rowio.RowWriter rowWriter = new com.ellefen.cassandracloud.sql.rowio.RowWriter(buffer, calendar);
					reply.write(rowWriter, false);
					buffer = rowWriter.getBuffer();
				}
				catch (Throwable t)
				{
					Result reply = Result.fromException(t);
	
					com.ellefen.cassandracloud.sql.rowio.RowWriter rowWriter = new com.ellefen.cassandracloud.sql.rowio.RowWriter(buffer, calendar);
					reply.write(rowWriter, false);
					buffer = rowWriter.getBuffer();
				}
			}
			catch (Throwable t)
			{
				return abort(t.getMessage());
			}
			if (log.isDetailEnabled())
			{
				logBytes(buffer, false);
				logMemoryUsage("JNI after");
			}
			return buffer;
		}
		return abort("Invalid request buffer");
	}

	/**
	 * Reads big-endian ints at offsets 0, 4 and 16. When the value at offset 4 equals
	 * PROTOCOL_VERSION, the value at offset 16 must be 12, and a value of 8, for instance, throws
	 * invalidLengthRange(12, 8), which execute turns into an error reply.
	 */
	private final void checkForOldConnect(byte[] input)
	{
	    int msgLen = extractInt(input, 0);
	    if ( msgLen > 20 )
	    {
    	    int versionNumber = extractInt(input, 4 );
            if ( versionNumber == PROTOCOL_VERSION )
            {
    	        int connectRequestSize = extractInt(input, 16); 
    	        if (connectRequestSize != 12)
    	            throw ErrorFactory.invalidLengthRange(12, connectRequestSize);
    	    }
	    }
	}

	/**
	 * Ends the session, if a connect opened one.
	 */
	public void close()
	{
		if (session != null)
			session.close();
	}

	/**
	 * Logs the reason and returns the shared static array, so every abort hands back the same
	 * instance.
	 */
	private final byte[] abort(String msg)
	{
		log.begin("ProtocolError").field("message", msg).write("JniCommunicator.abort");
		if (log.isDetailEnabled())
			logBytes(abortReply, false);
		return abortReply;
	}

	private final Result connect(Result connectionRequest) throws DriverException
	{
		if (log.isInfoEnabled())
			log.begin().field("TimeZone", calendar.getTimeZone().toString()).writeInfo("JniCommunicator.connect");
		
		Result reply = EngineSession.connect(log.logger, errors, connectionRequest);

		// A session is created only from a non-error reply, and a failed connect leaves the
		// session field as it was.
		if (!reply.isError())
		{
			session = SessionFactory.create(reply.getConnectInfo(), reply.getConnectOptions());
			session.embedded = true;
		}
		
		return reply;
	}

	/**
	 * Reads four bytes as a big-endian int. Bytes 00 00 01 02 give 258, and masking with 0xFF
	 * stops negative bytes from sign-extending. The caller must ensure that index + 3 is inside
	 * the array.
	 */
	public static int extractInt(byte[] bytes, int index)
	{
		return ((bytes[index++] & 0xFF) << 24) + ((bytes[index++] & 0xFF) << 16) + ((bytes[index++] & 0xFF) << 8) + (bytes[index] & 0xFF);
	}

	final void logBytes(byte[] bytes, boolean request)
	{
		StringBuilder sb = new StringBuilder();

		byte msgType = bytes[0];
		// A frame too short for its length field, or shorter than the length it declares, is
		// dumped as far as it goes.
		int length = bytes.length < HEADER_LENGTH ? bytes.length : extractInt(bytes, 1);
		int blobStart = Integer.MAX_VALUE;
		int blobEnd = Integer.MAX_VALUE;
		
		// Type 0 dumps are capped at their first 20 bytes.
		if (msgType == 0 && length > 20) {
			length = 20;
		}

		// mask the length-prefixed value that starts at offset 9
		if (msgType == 31 && bytes.length >= 13) {
			blobStart = 9 + 4;
			// The mask runs from offset 13 for the declared length, so a declared length of 6
			// masks offsets 13 through 18 as CC in hex and '*' in text.
			blobEnd = blobStart + extractInt(bytes, 9);
		}
		
		int off;
		int len;

		off = 0;
		len = Math.min(length, bytes.length);

		sb.append(Result.typeName(msgType));
		sb.append(" ");
		sb.append(request ? " request: " : " reply: ");
		sb.append(length);
		sb.append(" bytes");
		sb.append("\r\n");
		// Each row shows 32 bytes as hex and then as text, with positions past len padded so the
		// text column stays aligned.
		for (;;)
		{
			for (int i = off; i < off + 32; ++i)
			{
				if (i < len)
				{
					byte val;
					if (i < blobStart || i >= blobEnd) {
						val = bytes[i];
					} else {
						val = (byte) 0xCC;
					}
					sb.append(byteToHex(val));
				}
				else
					sb.append("  ");
				sb.append(' ');
			}
			sb.append("        ");
			for (int i = off; i < off + 32; ++i)
			{
				if (i < len) {
					byte val;
					if (i < blobStart || i >= blobEnd) {
						val = bytes[i];
					} else {
						val = (byte) '*';
					}
					sb.append(byteToASCII(val));
				} else {
					sb.append(' ');
				}
			}
			sb.append("\r\n");
			off += 32;
			if (off > len)
			{
				sb.append("\r\n");
				break;
			}
			// Output stops after 1024 bytes, which is 32 rows.
			if (off >= 1024)
			{
				sb.append("(truncating output)\r\n");
				break;
			}
		}
		log.begin(sb.toString()).write("JniCommunicator.logBytes");
	}

	/**
	 * Dumps the bytes from off to the end of the array in rows aligned to 32. The first row starts
	 * at off rounded down, with the earlier positions left blank, so an off of 40 starts at 32
	 * with 32 to 39 blank.
	 */
	final void logExtraBytes(byte[] bytes, int off)
	{
		StringBuilder sb = new StringBuilder();

		int len = bytes.length;
		int offset = off - (off % 32);

		sb.append("offset: " + off);
		sb.append("  full length: " + len + "\r\n");
		for (;;)
		{
			for (int i = offset; i < offset + 32; ++i)
			{
				if (i >= off && i < len)
					sb.append(byteToHex(bytes[i]));
				else
					sb.append("  ");
				sb.append(' ');
			}
			sb.append("        ");
			for (int i = offset; i < offset + 32; ++i)
			{
				if (i >= off && i < len)
					sb.append(byteToASCII(bytes[i]));
				else
					sb.append(' ');
			}
			sb.append("\r\n");
			offset += 32;
			if (offset > len)
			{
				break;
			}
		}
		sb.append("\r\n");
		log.begin(sb.toString()).write("JniCommunicator.logExtraBytes");
	}

	static char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	static char[] byteToHex(byte b)
	{
		// Shows the high nibble and then the low one; masking after the shift handles negative
		// bytes, so -1 prints as FF.
		return new char[] { HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F] };
	}

	static char byteToASCII(byte b)
	{
		// Only 0x20 to 0x7E print as themselves. Control bytes and negative bytes become '.'.
		if (b > 0x1F && b < 0x7F)
			return (char) b;
		return '.';
	}

	/**
	 * Sizes are logged in whole MiB, since integer division truncates.
	 */
	private final void logMemoryUsage(final String title)
	{
		Runtime rt = Runtime.getRuntime();
		long maxMem = rt.maxMemory();
		long totalMem = rt.totalMemory();
		long freeMem = rt.freeMemory();
		log.begin("Memory Usage");
		log.field("max", maxMem / 1024 / 1024);
		log.field("total", totalMem / 1024 / 1024);
		log.field("free", freeMem / 1024 / 1024);
		log.field("inUse", (totalMem - freeMem) / 1024 / 1024);
		log.writeDetail(title);
	}

}
