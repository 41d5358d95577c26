package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.LengthReader;
import com.ellefen.cassandracloud.adapter.cassandra.Response;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.DecimalDataType;

import java.math.BigDecimal;

/**
 * Renders a decimal with BigDecimal.toString, or "null" when the decoded value is null.
 */
public class DecimalValue extends DecimalDataType
{
   
   public static DecimalValue INSTANCE = new DecimalValue (
         new IntReader ());
   
   
   LengthReader reader;


   /**
    * Constructor for DecimalValue.
    */
   DecimalValue(LengthReader reader)
   {
      super(reader);
   }
   
   
   @Override
   public void appendTo (Response buffer, StringBuilder sb)
   {
      BigDecimal value;

      value = decode (buffer);

      if (value == null)
         sb.append ("null");
      else
         sb.append (value);
   }

}
