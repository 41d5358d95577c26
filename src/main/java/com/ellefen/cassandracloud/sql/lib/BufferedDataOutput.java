package com.ellefen.cassandracloud.sql.lib;

import com.ellefen.cassandrautil.StringEncodeBuffer;
import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UTFDataFormatException;

/**
 * Big-endian DataOutput on a BufferedOutputStream with an 8-byte buffer. Larger writes skip that
 * buffer, so each primitive is sent in one write call.
 */
public class BufferedDataOutput extends BufferedOutputStream implements
        DataOutput {

	/**
	 * Shared scratch space, so one instance must not be written from two threads at once.
	 */
	byte[] buffer = new byte[8]; // Used internally by writeXXX() methods.
	
	protected StringEncodeBuffer scratch = new StringEncodeBuffer();

	public BufferedDataOutput(OutputStream out) {
		// Buffer size 8 matches the widest primitive value.
		super(out, 8);
	}

	public final void writeByte(int v) throws IOException {
		write(v);
	}

	public final void writeInt(int v) throws IOException {
		int includeSign = 0;
		buffer[includeSign++] = (byte) (v >>> 24);
		buffer[includeSign++] = (byte) (v >>> 16);
		buffer[includeSign++] = (byte) (v >>> 8);
		buffer[includeSign++] = (byte) (v);
		write(buffer, 0, includeSign);
	}

	public final void writeLong(long v) throws IOException {
		// Writes the high 32 bits first, giving 8 big-endian bytes in total.
		writeInt((int) (v >>> 32));
		writeInt((int) v);
	}

	
// Implementations of the DataOutput interface	

    /**
     * Writes a <code>char</code> value, which is
     * comprised of two bytes, to the output stream.
     * The byte values to be written, in the  order
     * shown, are:
     * <pre><code>
     * (byte)(0xff & (v >> 8))
     * (byte)(0xff & v)
     * </code></pre>
     * The bytes are written out in network byte order, most 
     * significant byte first, as in 
     * <code>readChar</code>.
     *
     * @param      v   a <code>char</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     */
    public void writeChar(int v) throws IOException {
    	int includeSign = 0;
        buffer[includeSign++] = (byte) (v >>> 8);
        buffer[includeSign++] = (byte) v;
        write(buffer, 0, includeSign);
    }

    /**
     * Writes a string to the output stream. 
     * For every character in the string
     * <code>s</code>,  taken in order, two bytes
     * are written to the output stream.
     * <p>
     * If <code>s</code> is null,
     * a <code>NullPointerException</code> is thrown.
     * <p>
     * If <code>s.length</code> is zero, then 
     * no characters are written. Otherwise, 
     * the character <code>s[0]</code> is written 
     * first, then <code>s[1]</code>, 
     * and so on; 
     * the last character written is <code>s[s.length-1]</code>.
     * For each character, two bytes are 
     * actually written, high-order byte first, in exactly
     * the manner of the <code>writeChar</code> method. 
     *
     * @param      s   a <code>String</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataOutputStream#writeChar(int)
     */
    public void writeChars(String s) throws IOException {
        int len = s.length();
        for (int i = 0 ; i < len ; i++) {
        	int	includeSign = 0;
            char ch = s.charAt(i);
            buffer[includeSign++] = (byte) (ch >>> 8);
            buffer[includeSign++] = (byte) ch;
            write(buffer, 0, includeSign);
        }
    }
    
    /**
     * Writes a character array to the output stream. 
     * For every character in the array
     * <code>cbuf</code>,  taken in order, two bytes
     * are written to the output stream.
     *
     * @param      cbuf   the characters to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataOutputStream#writeChar(int)
     */
    public void writeCharArray(char[] cbuf) throws IOException {
        int len = cbuf.length;
        for (int i = 0 ; i < len ; i++) {
        	int	includeSign = 0;
            char ch = cbuf[i];
            buffer[includeSign++] = (byte) (ch >>> 8);
            buffer[includeSign++] = (byte) ch;
            write(buffer, 0, includeSign);
        }
    }

    
    /**
     * Writes the first <code>len</code> characters of a character array
     * to the output stream. For every character, taken in order, two bytes
     * are written to the output stream.
     *
     * @param      cbuf   the characters to be written.
     * @param      len    the number of characters to write.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataOutputStream#writeChar(int)
     */
    public void writeCharArray(char[] cbuf, int len) throws IOException {
        for (int i = 0 ; i < len ; i++) {
        	int	includeSign = 0;
            char ch = cbuf[i];
            buffer[includeSign++] = (byte) (ch >>> 8);
            buffer[includeSign++] = (byte) ch;
            write(buffer, 0, includeSign);
        }
    }

    /**
     * Writes up to <code>maxLen</code> characters read from a reader
     * to the output stream.
     *
     * @param      r        the reader to copy from.
     * @param      maxLen   the maximum number of characters to write.
     * @return     the number of characters written.
     * @exception  IOException  if an I/O error occurs.
     */
    public long writeReader(Reader r, long maxLen) throws IOException {
    	// Each char becomes two bytes, so the limits are doubled and the result halved. For
    	// example, maxLen 10 allows 20 bytes, and 20 bytes written gives back 10 characters.
    	long ret = writeStream(new ReaderInputStream(r), maxLen * 2);
    	return ret / 2;
    }
    
    /**
     * Copies up to maxLen bytes in chunks of at most 1024 and returns the number of bytes copied.
     * The loop ends when the source is exhausted or the limit is reached.
     */
    public long writeStream(InputStream in, long maxLen) throws IOException {
    	byte[] b = new byte[1024];
    	long len;
    	long totLen = 0;
    	do {
    		len = maxLen - totLen;
    		if (len > b.length) {
    			len = b.length;
    		}
    		len = in.read(b, 0, (int) len);
    		// When the limit is reached, len asks for 0 bytes; the read then returns 0, which also
    		// ends the loop.
    		if (len < 1) {
    			break;
    		}
    		write(b, 0, (int) len);
    		totLen += len;
    	} while (true);
    	return totLen;
	} 

    /**
     * Writes a <code>boolean</code> to the output stream as
     * a 1-byte value. The value <code>true</code> is written out as the
     * value <code>(byte)1</code>; the value <code>false</code> is
     * written out as the value <code>(byte)0</code>.
     *
     * @see        java.io.DataInputStream#readBoolean()
     */
    public void writeBoolean(boolean v) throws IOException {
    	write(v ? 1 : 0);
    }

    /**
     * Writes a <code>short</code> to the output stream as two
     * bytes, high byte first.
     *
     * @see        java.io.DataInputStream#readShort()
     */
    public void writeShort(int v) throws IOException {
    	int	includeSign = 0;
        buffer[includeSign++] = (byte) (v >> 8);
        buffer[includeSign++] = (byte) v;
        write(buffer, 0, includeSign);
    }

    /**
     * Converts the float argument to an <code>int</code> using the
     * <code>floatToIntBits</code> method in class <code>Float</code>,
     * and then writes that <code>int</code> value to the
     * output stream as a 4-byte quantity, high byte first.
     *
     * @see        java.lang.Float#floatToIntBits(float)
     * @see        java.io.DataInputStream#readInt()
     */
    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    /**
     * Converts the double argument to a <code>long</code> using the
     * <code>doubleToLongBits</code> method in class <code>Double</code>,
     * and then writes that <code>long</code> value to the
     * output stream as an 8-byte quantity, high byte first.
     *
     * @see        java.lang.Double#doubleToLongBits(double)
     * @see        java.io.DataInputStream#readLong()
     */
    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Writes out the string to the output stream as a
     * sequence of bytes. Each character in the string is written out, in
     * sequence, by discarding its high eight bits.
     *
     * @param      s   a string of bytes to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataInputStream#readFully(byte[],int,int)
     */
    public void writeBytes(String s) throws IOException {
        int len = s.length();
        for (int i = 0 ; i < len ; i++) {
            // Only the low 8 bits of each char survive the byte cast.
            write((byte)s.charAt(i));
        }
    }

    /**
     * Writes a 2-byte length (high byte first) at the beginning of the string,
     * followed by the encoded string bytes.
     *
     * @param s the string to be written
     * @throws UTFDataFormatException if the string or its encoded form is
     *      longer than 65535.
     * @throws IOException if an I/O error occurs.
     */
    public void writeUTF(String s) throws IOException {
        int slen = s.length();
        // Rejects an over-long string before encoding it, since the length prefix is only 2 bytes.
        if (slen > 0xFFFF) {
            throw new UTFDataFormatException();
        }
        long encodedLen = StringEncoder.encodedLength(s);
        if (encodedLen > 0xFFFF) {
            throw new UTFDataFormatException();
        }
        // The length is written through writeChar because it produces the same 2-byte big-endian
        // prefix.
        writeChar((int) encodedLen);
        EncodedBuffer encodedString = new EncodedBuffer((int) encodedLen);
        StringEncoder.encode(this.scratch, s, encodedString);
        write(encodedString.getBytes(), 0, encodedString.getLength());
    }

}
