/*
 * Renders a decimal column value by appending the decoded BigDecimal through its toString, which
 * can use exponent notation for some scales, or null when decode yields nothing. INSTANCE is the
 * shared formatter built with an IntReader.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import java.math.BigDecimal;

public class DecimalValueFormatter extends com.ellefen.cassandracloud.adapter.cassandra.binary2.DecimalCodec {
   public static DecimalValueFormatter INSTANCE = new DecimalValueFormatter(new IntReader());

   com.ellefen.cassandracloud.adapter.cassandra.ByteReader context;

   DecimalValueFormatter(com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader) {
      super(reader);
   }

   @Override
   public void appendTo(com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport channel,StringBuilder out) {
      BigDecimal bigDecimal = decode(channel);
      if (bigDecimal == null) {
         out.append("null");
      }
      else {
         out.append(bigDecimal);
      }
   }
}
