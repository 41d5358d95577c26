/*
 * Renders a boolean column value as text: the value decoded by the inherited codec is appended as
 * true or false, or as null when decode yields nothing. INSTANCE is a shared formatter built with
 * an IntReader.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

public class BooleanValueFormatter extends com.ellefen.cassandracloud.adapter.cassandra.binary2.BooleanCodec {
   public static BooleanValueFormatter INSTANCE = new BooleanValueFormatter(new IntReader());

   com.ellefen.cassandracloud.adapter.cassandra.ByteReader context;

   BooleanValueFormatter(com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader) {
      super(reader);
   }

   @Override
   public void appendTo(com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport channel,StringBuilder out) {
      Boolean aBoolean  = decode(channel);
      if (aBoolean  == null) {
         out.append("null");
      }
      else {
         out.append(aBoolean );
      }
   }
}
