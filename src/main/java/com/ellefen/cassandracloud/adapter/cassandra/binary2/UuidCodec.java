/*
 * Turns 16-byte UUID values into 36-character lowercase hex text in 8-4-4-4-12 groups. Values are
 * read either from the response stream after a four-byte size or from a collection blob after the
 * reader's short length prefix. Both paths share the hex table and dash positions. The blob path
 * moves the handler cursor past the value only when it succeeds.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;

public class UuidCodec extends Codec {

    public  static UuidCodec instance = new UuidCodec(new ShortLengthReader());
    ByteReader lengthReader;
    
    protected UuidCodec(ByteReader lengthReader ) {
    	this.lengthReader = lengthReader;
    }

    @Override
    public String decode( AbstractTransport response ) throws DriverException {
    	InputBuffer input = response.stream;
    	// Zero or negative size means null; any size other than 16 raises a protocol error.
    	int size = input.readInt();

        if (size <= 0) {
            return null;
        } else if (size != 16) {
        	// unexpected size: raises a protocol error
        	response.throwProtocolError();
        }

        final byte[] bytes = new byte[size];
        final StringBuilder sb = new StringBuilder();
        input.readBytes(bytes, 0, size); 

        for (int i = 0; i < 16; i++) {
            // Dashes before bytes 4, 6, 8 and 10 split the 32 hex digits into 8-4-4-4-12 groups.
            if ((i == 4) || (i == 6) || (i == 8) || (i == 10)) {
                sb.append('-');
            }
            // High nibble then low nibble: byte 0xA3 becomes "a3".
            sb.append((char)HEX_DIGITS[(bytes[i] & 0x00F0) >> 4]).append((char)HEX_DIGITS[(bytes[i] & 0x000F)]);
        }
        return sb.toString();
    }
    
    @Override
    public String decode(ProtocolHandler handler) throws DriverException {        
    	byte[] bytes = handler.getBytes();
        int length = bytes.length;
        final int index = handler.getIndex();
        final StringBuilder sb = new StringBuilder();
        int prefixSize = lengthReader.prefixSize();
       
        // Checks that the prefix fits, then that the whole value fits, before checking that its
        // size is 16.
        if (length < index + prefixSize) {
        	throw CassandraErrorFactory.createProtocolError();
        }
        int size = lengthReader.readLength(bytes, index);
        
        int i = index + prefixSize;
        
        if (length < i + size) {
        	throw CassandraErrorFactory.createProtocolError();
        }
        
        if (16 == size) {
	        for (int j = 0; j < 16; j++) {
	            if ((j == 4) || (j == 6) || (j == 8) || (j == 10)) {
	                sb.append('-');
	            }
	            byte b = bytes[i + j];
	            sb.append((char)HEX_DIGITS[(b & 0x00F0) >> 4]).append((char)HEX_DIGITS[b & 0x000F]);
	        }
	        // Moves past the 2-byte prefix and the 16 data bytes.
	        handler.setIndex(i + size);
	        return sb.toString();
        }          
    	throw CassandraErrorFactory.createProtocolError();
    }

    @Override
    public boolean valuesEqual( Object first, Object second ) {
        // Plain case-sensitive string equality, which matches the lowercase output of decode.
        return (((String)first).equals(second));
    }

    /**
     * Indexed by a nibble value from 0 to 15.
     */
    static final byte[] HEX_DIGITS 
       = { '0', '1', '2', '3', '4', '5', '6', '7',
           '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' }; 

}
