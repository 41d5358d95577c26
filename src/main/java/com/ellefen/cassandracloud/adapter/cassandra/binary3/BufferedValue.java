/*
 * Base for the binary3 value readers. write copies one length-prefixed value from the input stream
 * into data, reads the element count from its first four bytes into length, and leaves position at
 * 4. A subclass's execute can then decode the elements that follow through getBytes, getIndex and
 * setIndex. convert and getValue answer null here and are overridden by subclasses.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.ProtocolSession;

/**
 * Answers a cached binary representation of a value.
 */
public abstract class BufferedValue implements ProtocolHandler
{
   static String revision = "$Revision$";
   
   public ProtocolSession session;
   /**
    * length holds the element count read from data, not the byte size; offset is reset to 0 on
    * each write.
    */
   protected int length, offset;
   
   public byte [] data;
   public int position;


   /**
    * Constructor for BufferedValue.
    */
   public BufferedValue (ProtocolSession session)
   {
      this.session = session;
   }

   
   @Override
   public void write (InputBuffer stream) throws DriverException
   {
      int length;

      length = stream.readInt();
      offset = 0;
      position = 4;

      // A zero or negative byte length leaves data null, which each subclass's execute treats as a
      // null value.
      if (length <= 0)
      {
         data = null;
         this.length = 0;
      }
      else
      {
         // Fewer than 4 bytes cannot hold the element count.
         if (length < 4)
            throw CassandraErrorFactory.createProtocolError();
         
         data = new byte [length];
         stream.readBytes (
            data, 
            0, 
            length);
         
         // Big-endian element count. With 20 data bytes, 16 remain after it, so the check below
         // allows up to 4 elements and a count of 5 throws.
         this.length = data[0] << 24 | 
            (data[1] & 0xFF) << 16 | 
            (data[2] & 0xFF) << 8 | 
            (data[3] & 0xFF);
         
         // every element carries at least a 4 byte length prefix
         if (this.length > (length - 4) / 4)
            throw CassandraErrorFactory.createProtocolError();
      }
   }


   @Override
   public Object convert (Object value)
   {
      return null;
   }


   @Override
   public Object getValue() { return null; }
   
   @Override
   public byte [] getBytes () { return data; }

   @Override
   public int getIndex () { return position; }
   
   @Override
   public void setIndex (int position) { this.position = position; }
   
   @Override
   public ProtocolSession getSession () { return session; }
   
}
