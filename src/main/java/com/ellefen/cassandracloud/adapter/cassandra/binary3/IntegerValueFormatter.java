/*
 * Renders an int column value: the decoded Integer is appended, or null when decode yields
 * nothing. INSTANCE is the shared formatter built with an IntReader.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

public class IntegerValueFormatter extends com.ellefen.cassandracloud.adapter.cassandra.binary2.IntCodec {
   public static IntegerValueFormatter INSTANCE = new IntegerValueFormatter(new IntReader());

   com.ellefen.cassandracloud.adapter.cassandra.ByteReader context;

   IntegerValueFormatter(com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader) {
      super(reader);
   }

   @Override
   public void appendTo(com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport channel,StringBuilder out) {
      Integer anInt  = decode(channel);
      if (anInt  == null) {
         out.append("null");
      }
      else {
         out.append(anInt );
      }
   }
}
