package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.LengthReader;
import com.ellefen.cassandracloud.adapter.cassandra.Response;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.TextDataType;

/**
 * Text element renderer; inside a list the value is wrapped in double quotes, otherwise in single
 * quotes.
 */
public class TextValue extends TextDataType
{
   public static TextValue INSTANCE = new TextValue (
         new IntReader ());
   
   
   LengthReader reader;


   /**
    * Constructor for TextValue.
    */
   TextValue(LengthReader reader)
   {
      super(reader);
   }

   
   @Override
   public void appendTo (Response buffer, StringBuilder sb)
   {
      String value;
      
      value = decode (buffer);
      
      if (value == null)
         sb.append ("null");
      else if (isList())
         sb.append ('"').append (value).append ('"');
      else
         sb.append ('\'').append (value).append ('\'');
   }

}
