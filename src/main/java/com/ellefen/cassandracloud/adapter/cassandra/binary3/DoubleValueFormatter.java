/*
 * Renders a double column value: the decoded Double is appended through toString, or null when
 * decode yields nothing. INSTANCE is the shared formatter built with an IntReader.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

public class DoubleValueFormatter extends com.ellefen.cassandracloud.adapter.cassandra.binary2.DoubleCodec {
   public static DoubleValueFormatter INSTANCE = new DoubleValueFormatter(new IntReader());

   com.ellefen.cassandracloud.adapter.cassandra.ByteReader context;

   DoubleValueFormatter(com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader) {
      super(reader);
   }

   @Override
   public void appendTo(com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport channel,StringBuilder out) {
      Double aDouble  = decode(channel);
      if (aDouble  == null) {
         out.append("null");
      }
      else {
         out.append(aDouble.toString());
      }
   }
}
