/*
 * Reads and checks the 9 byte header of each version 3 response frame, records bodyLength and
 * returns the opcode.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.ProtocolVersionException;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.ResponseReader;
import com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection;

public class ResponseHeader extends ResponseReader
{

   public static String revision2 = "$Revision$";
   
   
   /**
    * Constructor for ResponseHeader.
    */
   public ResponseHeader (NativeConnection channel)
   {
      super(channel);
      // Expected version byte; readHeader rejects any frame whose first byte differs.
      super.version = -125;
   }


   @Override
   public int readHeader ()
   {
      bodyLength = 0;
      
      byte version = stream.readByte ();
      
      // A mismatch throws with both the expected and the received version.
      if (version != super.version)
         throw new ProtocolVersionException (
               super.version, 
               version);
      
      int flags = stream.readByte ();
      
      // Any set flag is rejected through throwProtocolError.
      if (flags != 0)
         throwProtocolError ();
      
      stream.readShort (); // ignore streamId
      
      byte command = stream.readByte ();
      // bodyLength includes the header, so a 20 byte body gives 29.
      bodyLength = stream.readInt () + 9;
      
      // Opcode 0 is handed to readError before the opcode is returned.
      if (command == 0)
         readError ();
      
      return command;
   }
   
}
