/*
 * Renders text values for version 3, choosing quotes by the list flag that ListType sets on its
 * element codec.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.VarcharCodec;

public class TextValue extends VarcharCodec
{
   public static TextValue INSTANCE = new TextValue (
         new IntReader ());
   
   
   ByteReader reader;


   /**
    * Constructor for TextValue.
    */
   TextValue(ByteReader reader)
   {
      super(reader);
   }

   
   @Override
   public void appendTo (AbstractTransport buffer, StringBuilder sb)
   {
      String value;
      
      value = decode (buffer);
      
      // Inside a collection abc prints as "abc", otherwise as 'abc'; the value itself is appended
      // as is.
      if (value == null)
         sb.append ("null");
      else if (isList())
         sb.append ('"').append (value).append ('"');
      else
         sb.append ('\'').append (value).append ('\'');
   }

}
