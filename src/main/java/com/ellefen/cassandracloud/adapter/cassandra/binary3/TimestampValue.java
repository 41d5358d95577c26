/*
 * Renders a version 3 timestamp as text. appendTo reads the 4 byte length and the 8 byte value
 * straight from the stream instead of using the inherited decode.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.TimestampCodec;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;

import java.sql.Timestamp;

public class TimestampValue extends TimestampCodec
{

   public static TimestampValue INSTANCE = new TimestampValue (
         new IntReader ());
   
   
   ByteReader reader;


   /**
    * Constructor for TimestampValue.
    */
   TimestampValue(ByteReader reader)
   {
      super(reader);
   }
   
   
   @Override
   public void appendTo (AbstractTransport buffer, StringBuilder sb)
   {
      InputBuffer stream;
      int length;
      long longValue;
      Timestamp timestamp;
      
      stream = buffer.stream;
      
      // A zero or negative length prints "null" and reads nothing more.
      if ((length = stream.readInt()) <= 0)
         sb.append ("null");
      else
      {
         // A length other than 8 is rejected through throwProtocolError before the long is read.
         if (length != 8)
            buffer.throwProtocolError ();
         
         longValue = stream.readLong ();

         // The long is milliseconds since the epoch. Timestamp.toString formats it in the JVM's
         // default time zone, so 0 prints as 1970-01-01 00:00:00.0 under UTC.
         timestamp = new Timestamp (longValue);   
         sb.append ("'").append (timestamp).append ("'");
      }
   }

}
