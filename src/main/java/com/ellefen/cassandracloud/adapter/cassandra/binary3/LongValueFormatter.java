/*
 * Renders a bigint column value: the decoded Long is appended, or null when decode yields nothing.
 * INSTANCE is the shared formatter built with an IntReader.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

public class LongValueFormatter extends com.ellefen.cassandracloud.adapter.cassandra.binary2.BigintCodec {
   public static LongValueFormatter INSTANCE = new LongValueFormatter(new IntReader());

   com.ellefen.cassandracloud.adapter.cassandra.ByteReader context;

   LongValueFormatter(com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader) {
      super(reader);
   }

   @Override
   public void appendTo(com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport channel,StringBuilder out) {
      Long aLong  = decode(channel);
      if (aLong  == null) {
         out.append("null");
      }
      else {
         out.append(aLong);
      }
   }
}
