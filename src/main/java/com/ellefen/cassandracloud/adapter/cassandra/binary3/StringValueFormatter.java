/*
 * Renders a value that the inherited codec decodes to a String, wrapped in single quotes so abc
 * prints 'abc'. A missing value prints null without quotes. INSTANCE is the shared formatter built
 * with an IntReader.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

public class StringValueFormatter extends com.ellefen.cassandracloud.adapter.cassandra.binary2.InetCodec {
   public static StringValueFormatter INSTANCE = new StringValueFormatter(new IntReader());

   com.ellefen.cassandracloud.adapter.cassandra.ByteReader context;

   StringValueFormatter(com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader) {
      super(reader);
   }

   @Override
   public void appendTo(com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport channel,StringBuilder out) {
      String str = decode(channel);
      if (str == null) {
         out.append("null");
      }
      else {
         out.append("'").append(str).append("'");
      }
   }
}
