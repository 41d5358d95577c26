package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.DecimalCodec2;

import java.math.BigDecimal;

/**
 * Renders a decimal with BigDecimal.toString, or "null" when the decoded value is null.
 */
public class DecimalValue extends DecimalCodec2
{
   
   public static DecimalValue INSTANCE = new DecimalValue (
         new IntReader ());
   
   
   ByteReader reader;


   /**
    * Constructor for DecimalValue.
    */
   DecimalValue(ByteReader reader)
   {
      super(reader);
   }
   
   
   @Override
   public void appendTo (AbstractTransport buffer, StringBuilder sb)
   {
      BigDecimal value;

      value = decode (buffer);

      if (value == null)
         sb.append ("null");
      else
         sb.append (value);
   }

}
