package com.ellefen.cassandracloud.adapter.cassandra.binary4;

import com.ellefen.cassandracloud.adapter.cassandra.binary3.ResponseHeader;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolVersionException;
import com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection;

/**
 * Parses a version 4 response header and checks the version, flags, opcode and body length.
 */
public class FrameReader extends ResponseHeader{

	public static String revision3 = "$Revision$"; //$NON-NLS-1$
	
	//V4 header flags
	public static final byte FLAG_NONE =           0x00;
	public static final byte FLAG_COMPRESSION =    0x01;
	public static final byte FLAG_TRACING =        0x02;
	public static final byte FLAG_CUSTOM_PAYLOAD = 0x04;
	public static final byte FLAG_WARNING =        0x08;
	
	public FrameReader(NativeConnection connection)
	{
		super(connection);

		// The high bit marks a response frame, so 0x84 is a version 4 response.
		version = (byte) 0x84;	
	}
    
	@Override
	public int readHeader(){
		// Reset first so a failed header never leaves the previous frame's length in place.
		bodyLength = 0;
		byte clientProtocolVersion = stream.readByte();
    	if (clientProtocolVersion != version){
    		throw new ProtocolVersionException(version, clientProtocolVersion);
    	}
    	
        byte frameFlags = stream.readByte();
        // Any other flag, including compression, tracing or custom payload, is rejected.
        if ((frameFlags != FLAG_NONE) && (frameFlags != FLAG_WARNING)) {
            /* only no flags or the warning flag are supported */
            throwProtocolError();
        }
        
 		// Skip two header bytes.
		 stream.readShort();
 		
 		// Get Op
		int op = stream.readByte();
 		
 		// Get length which is size of data following the header to the end of the stream
	    bodyLength = stream.readInt();
	    
 		// Add the nine header bytes to the length.
        bodyLength += 1 + 4 + 4;
    	
        if (frameFlags == FLAG_WARNING) {
            /* Warnings are read and ignored. */
            short count = stream.readShort();
            // Each warning string is consumed so the stream is left at the start of the body.
            for (int i = 1; i <= count; i++) {
                stream.readString();
            }
        }

		// Opcode 0 is the error response; its body follows the warnings.
		if((byte) op == 0){
			// This is an error
			readError();
		}
    	
    	return op;
	}
	
}
