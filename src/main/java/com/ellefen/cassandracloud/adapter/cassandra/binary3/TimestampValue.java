package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.LengthReader;
import com.ellefen.cassandracloud.adapter.cassandra.Response;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.TimestampDataType;
import com.ellefen.cassandracloud.adapter.cassandra.network.DataReader;

import java.sql.Timestamp;

/**
 * Renders a timestamp as a single-quoted JDBC timestamp literal built from the 8-byte
 * epoch-millisecond value.
 */
public class TimestampValue extends TimestampDataType
{

   public static TimestampValue INSTANCE = new TimestampValue (
         new IntReader ());
   
   
   LengthReader reader;


   /**
    * Constructor for TimestampValue.
    */
   TimestampValue(LengthReader reader)
   {
      super(reader);
   }
   
   
   @Override
   public void appendTo (Response buffer, StringBuilder sb)
   {
      DataReader stream;
      int length;
      long longValue;
      Timestamp timestamp;
      
      stream = buffer.stream;
      
      if ((length = stream.readInt()) <= 0)
         sb.append ("null");
      else
      {
         // A length other than 8 resets the buffer through start before the long is read.
         if (length != 8)
            buffer.start ();
         
         longValue = stream.readLong ();

         timestamp = new Timestamp (longValue);   
         sb.append ("'").append (timestamp).append ("'");
      }
   }

}
