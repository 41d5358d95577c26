/*
 * Reads the two-byte big-endian unsigned length prefix that precedes each collection element.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;

public class ShortLengthReader implements ByteReader {

	int length = 2;
	
    public ShortLengthReader(){
     
    }
    @Override
    public int prefixSize() {
    	return 2;
    }
    
	@Override
	public int readLength(byte[] bytes, int index) {
		// Example: bytes 0x00 0x10 give 16; the result ranges from 0 to 65535.
		return (bytes[index++] & 0xff) << 8 | (bytes[index++] & 0xff);
	}

}
