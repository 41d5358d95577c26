/*
 * Builds and parses length-prefixed binary messages exchanged over a socket, using one growable
 * byte buffer for both directions. Each message starts with a 6-byte header: a protocol byte, a
 * type byte and a big-endian 4-byte total length that includes the header. To send, call
 * startMessage, append big-endian fields with the write methods, then call send, which fills in
 * the length and writes the buffer. To read, receive fills the buffer up to the header's length,
 * and the read methods then consume fields from offset 6 in the order they were written. When
 * FINEST logging is enabled, send and receive each log the ports, header fields and escaped body
 * bytes.
 */
package com.ellefen.jdbc.broker.utilities;

import com.ellefen.portal.api.LoggerAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

public class BrokerMessage {
    private final LoggerAPI logger;

    public BrokerMessage(LoggerAPI logger) {
        this.logger = logger;
    }

    /**
     * Resets both cursors, discarding any earlier content, and writes the header. It must come
     * before the field writes of each message, because send overwrites bytes 2 to 5 with the
     * length.
     */
    public void startMessage(int protocol, int type)
    {
        position = 0;
        limit = 0;
        writeByte(protocol);
        writeByte(type);
        // Placeholder for the message length, filled in when the message is sent
        writeInt(0);
    }
    
    public void writeByte(int b)
    {
        // Each grow adds half the current length, at least 512 from the initial 1024, so one call
        // covers the at most 8 bytes a fixed-size write needs.
        if (position + 1 > buffer.length) {
            grow();
        }
        buffer[position++] = (byte)(b & 0xFF);
    }

    public void writeLong(long v)
    {
        if (position + 8 > buffer.length) {
            grow();
        }
        // Big-endian, most significant byte first, so 0x0102030405060708L goes out as 01 02 03 04
        // 05 06 07 08.
        buffer[position++] = (byte)(v >>> 56);
        buffer[position++] = (byte)((v >> 48) & 0xFF);
        buffer[position++] = (byte)((v >> 40) & 0xFF);
        buffer[position++] = (byte)((v >> 32) & 0xFF);
        buffer[position++] = (byte)((v >> 24) & 0xFF);
        buffer[position++] = (byte)((v >> 16) & 0xFF);
        buffer[position++] = (byte)((v >> 8) & 0xFF);
        buffer[position++] = (byte)(v & 0xFF);
    }

    public void writeInt(int n)
    {
        if (position + 4 > buffer.length) {
            grow();
        }
        buffer[position++] = (byte)(n >>> 24);
        buffer[position++] = (byte)((n >> 16) & 0xFF);
        buffer[position++] = (byte)((n >> 8) & 0xFF);
        buffer[position++] = (byte)(n & 0xFF);
    }

    /**
     * Only the low 16 bits of n are written, so readShort returns values from 0 to 65535.
     */
    public void writeShort(int n)
    {
        if (position + 2 > buffer.length) {
            grow();
        }
        buffer[position++] = (byte)((n >> 8) & 0xFF);
        buffer[position++] = (byte)(n & 0xFF);
    }

    /**
     * Writes a 2-byte length prefix, then the raw bytes. The loop may grow the buffer several
     * times, because one half-size growth may not fit a large array.
     */
    public void writeBytes(byte bytes[], int offset, int length)
    {
        writeShort(length);
        while (position + length > buffer.length) {
            grow();
        }
        System.arraycopy(bytes, offset, buffer, position, length);
        position += length;
    }

    /**
     * The prefix counts UTF-8 bytes, not characters, so "é" goes out as length 2 followed by two
     * bytes.
     */
    public void writeString(String s)
    {
        byte bytes[] = s.getBytes(StandardCharsets.UTF_8);
        writeBytes(bytes, 0, bytes.length);
    }

    public void send(Socket socket) throws IOException
    {
        boolean success = false;
        IOException exception = null;
        try
        {
            // The length includes the header, so a message with a single int field has position 10
            // and bytes 2 to 5 become 00 00 00 0A.
            setLength(position);
            OutputStream os = socket.getOutputStream();
            os.write(buffer, 0, position);
            os.flush();
            success = true;
        }
        catch (IOException io)
        {
            exception = io;
            throw exception;
        }
        finally
        {
            // Logging runs before the cursors are reset, so logMessage still sees the written
            // bytes. The reset runs even after a failed write, so the message must then be rebuilt
            // from startMessage.
            if (logger.isFinestLoggable())
            {
                logger.startLogMessage();
                logMessage(socket, success, position, exception);
                logger.log(Level.FINEST, "BrokerMessage.sendMessage");
            }
            limit = 0;
            position = 0;
        }
    }


    /**
     * Each header field is logged only if enough bytes exist to hold it: the protocol needs 1
     * byte, the type 2 and the length 6.
     */
    private final void logMessage(Socket socket, boolean success, int messageLength, Exception exception)
    {
        logger.addLogPair("local", Integer.valueOf(socket.getLocalPort()))
            .addLogPair("remote", Integer.valueOf(socket.getPort()));
        if (messageLength > 0)
        {
            logger.addLogPair("protocol", Integer.valueOf(getProtocol()));
        }
        if (messageLength > 1)
        {
            logger.addLogPair("type", Integer.valueOf(getType()));
        }
        if (messageLength > 5)
        {
            logger.addLogPair("length", Integer.valueOf(readLength()));
        }
        if (messageLength > 6)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 6; i < messageLength; i++)
            {
                BrokerLogger.appendEscapedByte(sb, buffer[i]);
            }
            logger.addLogPair("message", sb.toString());
        }
        logger.addLogPair("success", success);
        if (exception != null)
        {
            logger.addLogPair("e", exception.getMessage());
        }
    }


    // Writes the total message length into the header (bytes 2 to 5).
    private final void setLength(int n)
    {
        buffer[2] = (byte)(n >>> 24);
        buffer[3] = (byte)((n >> 16) & 0xFF);
        buffer[4] = (byte)((n >> 8) & 0xFF);
        buffer[5] = (byte)(n & 0xFF);
    }

    public void receive(Socket socket)
        throws IOException
    {
        boolean success = false;
        InputStream is = null;
        IOException exception = null;
        int count = 0;
        int messageLength = 0;
        // Until the header arrives, the read target is the whole buffer. After 6 bytes it becomes
        // the header's length, and the loop ends when count reaches that length.
        int readMaxLength = buffer.length;
        boolean gotHeader = false;
        position = 0;
        limit = 0;
        try
        {
            is = socket.getInputStream();
            do
            {
                //
                // Enlarge the buffer as the message body arrives, up to the
                // length given in the header.
                //
                if (count == buffer.length)
                {
                    // Computed as a long and capped at the expected length. For example, a
                    // 3000-byte message read into a 1024-byte buffer grows it to 1536, then 2304,
                    // then 3000.
                    long grown = (long)buffer.length + (buffer.length / 2);
                    byte b[] = new byte[(int)Math.min((long)readMaxLength, grown)];
                    System.arraycopy(buffer, 0, b, 0, count);
                    buffer = b;
                }
                int nread = is.read(buffer, count, Math.min(readMaxLength, buffer.length) - count);
                //
                // read() returns -1 on a closed connection, not 0
                //
                if (nread == -1)
                {
                    // These are RuntimeExceptions, so the IOException catch below does not see
                    // them and the log shows no exception text.
                    String errMsg = count > 0 ?
                        "Broker message protocol error - message shorter than length indicates" :
                        "Connection closed";
                    throw new RuntimeException(errMsg);
                }
                count += nread;
                if (count < 6 || gotHeader)
                {
                    continue;
                }
                //
                // We got the header, so read the length and set the max.
                //
                messageLength = readLength();
                // A length below 6 cannot even cover the header.
                if (messageLength < 6)
                {
                    throw new RuntimeException("Broker message protocol error - invalid message length");
                }
                readMaxLength = messageLength;
                gotHeader = true;
            } while (count < readMaxLength);
            success = true;
        }
        catch (IOException io)
        {
            exception = io;
            throw exception;
        }
        finally
        {
            // Runs on every exit, so later reads are bounded by the bytes actually read. Position
            // 6 starts reading just past the header.
            limit = count;
            position = 6;
            if (logger.isFinestLoggable())
            {
                logger.startLogMessage();
                logMessage(socket, success, count, exception);
                logger.log(Level.FINEST, "BrokerMessage.getMessageBytes");
            }
        }
    }

    public int getProtocol()
    {
        // Not masked, so protocol values above 127 come back negative, while getType returns 0 to
        // 255.
        return buffer[0];
    }
    
    private final int readLength()
    {
        return (buffer[2] << 24) | ((buffer[3] << 16) & 0xFF0000) |
            ((buffer[4] << 8) & 0xFF00) | (buffer[5] & 0xFF);
    }
    
    public int getType()
    {
        return buffer[1] & 0xFF;
    }

    /**
     * Checks the string body against limit itself, because readShort only checks its own 2 bytes.
     */
    public String readString() throws RuntimeException
    {
        String ret = null;
        int length = readShort();
        if (position + length > limit)
        {
            throw new RuntimeException("Broker message protocol error - reading past end of message");
        }
        ret = new String(buffer, position, length, StandardCharsets.UTF_8);
        position += length;
        return ret;
    }

    public long readLong() throws RuntimeException
    {
        long ret = 0;
        if (position + 8 > limit)
        {
            throw new RuntimeException("Broker message protocol error - reading past end of message");
        }
        ret = ((long)(buffer[position++]& 0xFF) << 56)  |
            ((long)(buffer[position++]& 0xFF) << 48) |
            ((long)(buffer[position++]& 0xFF) << 40) |
            ((long)(buffer[position++]& 0xFF) << 32) |
            ((long)(buffer[position++]& 0xFF) << 24) |
            ((long)(buffer[position++]& 0xFF) << 16) |
            ((long)(buffer[position++]& 0xFF) << 8) |
            (long)(buffer[position++]& 0xFF);
        return ret;
    }
    
    public int readInt() throws RuntimeException
    {
        int ret = 0;
        if (position + 4 > limit)
        {
            throw new RuntimeException("Broker message protocol error - reading past end of message");
        }
        // The top byte keeps its sign and the lower bytes are masked, so the signed value written
        // by writeInt comes back unchanged.
        ret = (buffer[position++] << 24) |
            ((buffer[position++] << 16) & 0xFF0000) |
            ((buffer[position++] << 8) & 0xFF00) |
            (buffer[position++] & 0xFF);
        return ret;
    }
    
    public int readShort() throws RuntimeException
    {
        int ret = 0;
        if (position + 2 > limit)
        {
            throw new RuntimeException("Broker message protocol error - reading past end of message");
        }
        ret = ((buffer[position++] << 8) & 0xFF00) | (buffer[position++] & 0xFF);
        return ret;
    }
    
    public int readByte() throws RuntimeException
    {
        int ret = 0;
        if (position + 1 > limit)
        {
            throw new RuntimeException("Broker message protocol error - reading past end of message");
        }
        // Unmasked, so the result ranges from -128 to 127.
        ret = buffer[position++];
        return ret;
    }

    // Enlarges the buffer by half, keeping the bytes written so far.
    private final void grow()
    {
        byte b[] = new byte[buffer.length + (buffer.length / 2)];
        System.arraycopy(buffer, 0, b, 0, position);
        buffer = b;
    }

    /**
     * Shared by building and receiving. It is only ever replaced by a larger array.
     */
    byte[] buffer = new byte[1024];
    int limit = 0;
    /**
     * The write cursor while a message is built and the read cursor after receive. The limit field
     * above is the end of received data and is 0 while building.
     */
    int position = 0;
}
