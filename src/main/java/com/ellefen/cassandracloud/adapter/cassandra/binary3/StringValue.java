package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.LengthReader;
import com.ellefen.cassandracloud.adapter.cassandra.Response;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.StringDataType;

/**
 * Renders a string value without quotes, or "null" when the decoded value is null.
 */
public class StringValue extends StringDataType
{
   
   public static StringValue INSTANCE = new StringValue (
         new IntReader ());
   
   
   LengthReader reader;


   /**
    * Constructor for StringValue.
    */
   StringValue(LengthReader reader)
   {
      super(reader);
   }

   
   @Override
   public void appendTo (
         Response buffer,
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
