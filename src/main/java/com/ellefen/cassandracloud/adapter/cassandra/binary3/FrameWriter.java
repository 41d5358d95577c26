/*
 * Writes version 3 frames. writeHeader emits a 9 byte header with a zero body length, and once the
 * body is written writeFrameLength patches that length in place.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.binary2.ProtocolWriterV2;
import com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection;

public class FrameWriter extends ProtocolWriterV2
{
   
   /**
    * Header layout is version, flags, stream id (2 bytes), opcode, then the 4 byte body length at
    * offset 5.
    */
   private static final int HEADER_SIZE = 9;
   private static final int BODY_LENGTH_OFFSET = 5;
   

   
   /**
    * Constructor for FrameWriter.
    */
   public FrameWriter (NativeConnection buffer)
   {
      super(buffer);
      super.protocolVersion = 3;
   }


   @Override
   protected void writeHeader (byte command, int streamId)
   {
      sender.ensureCapacity (0);
      sender.writeByte (super.protocolVersion);
      sender.writeByte ((byte)0);
      sender.writeShort ((short) (byte) (0x7FFF & streamId));
      sender.writeByte (command);
      sender.writeInt (0);
   }


   @Override
   public void writeFrameLength ()
   {
      int len = sender.getPosition();
      int nlen = len - HEADER_SIZE;
      
      // For a frame ending at position 29 the body length is 20; it is written at offset 5 and the
      // position is restored to 29. A position below 9 writes 0.
      if (nlen < 0) 
         nlen = 0;

      sender.setPosition(BODY_LENGTH_OFFSET);
      sender.writeLength(nlen);

      sender.setPosition(len);
   }

}
