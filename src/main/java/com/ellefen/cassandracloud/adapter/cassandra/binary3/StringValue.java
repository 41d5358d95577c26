/*
 * Version 3 text codec built on UuidTextCodec. appendTo decodes the value with the inherited
 * decode and appends it unquoted, or appends "null".
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.UuidTextCodec;

public class StringValue extends UuidTextCodec
{
   
   /**
    * Shared instance reading 4 byte length prefixes through IntReader.
    */
   public static StringValue INSTANCE = new StringValue (
         new IntReader ());
   
   
   ByteReader reader;


   /**
    * Constructor for StringValue.
    */
   StringValue(ByteReader reader)
   {
      super(reader);
   }

   
   @Override
   public void appendTo (
         AbstractTransport buffer,
         StringBuilder sb)
   {
      String value;

      value = decode (buffer);
      
      if (value == null)
         sb.append ("null");
      else
         sb.append (value);
   }

}
