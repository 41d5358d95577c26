package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.LengthReader;
import com.ellefen.cassandracloud.adapter.cassandra.Response;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.UuidDataType;

/**
 * Renders a UUID in its decoded string form, or "null" when the decoded value is null.
 */
public class UuidValue extends UuidDataType
{
   public static UuidValue INSTANCE = new UuidValue (
         new IntReader ());
   
   
   LengthReader reader;

   
   /**
    * Constructor for UuidValue.
    */
   UuidValue(LengthReader buffer)
   {
      super(buffer);
   }


   @Override
   public void appendTo (Response buffer, StringBuilder sb)
   {
      String value;

      value = decode (buffer);

      if (value == null)
         sb.append ("null");
      else
         sb.append (value);    
   }
   
}
