/*
 * Version 3 varint codec whose appendTo prints the decoded number without quotes, unlike text and
 * timestamp values, inside tuples, collections and UDTs.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.VarintCodec;

import java.math.BigDecimal;

/**
 * Renders a varint with BigDecimal.toString, or "null" when the decoded value is null.
 */
public class VarintValue extends VarintCodec
{
   
   /**
    * Shared instance built with IntReader, so each value is read with a 4 byte length prefix.
    */
   public static VarintValue INSTANCE = new VarintValue (
         new IntReader ());
   
   
   ByteReader reader;


   /**
    * Constructor for VarintValue.
    */
   VarintValue(ByteReader reader)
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
