/*
 * Renders a version 3 UUID by appending the string from the inherited decode unquoted, or "null"
 * when it decodes to null.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.UuidCodec;

public class UuidValue extends UuidCodec
{
   /**
    * Shared instance reading 4 byte length prefixes through IntReader.
    */
   public static UuidValue INSTANCE = new UuidValue (
         new IntReader ());
   
   
   ByteReader reader;

   
   /**
    * Constructor for UuidValue.
    */
   UuidValue(ByteReader buffer)
   {
      super(buffer);
   }


   @Override
   public void appendTo (AbstractTransport buffer, StringBuilder sb)
   {
      String value;

      value = decode (buffer);

      if (value == null)
         sb.append ("null");
      else
         sb.append (value);    
   }
   
}
