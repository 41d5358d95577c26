/*
 * Renders a float column value by reading the length itself rather than decoding through the
 * inherited codec.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

public class FloatValueFormatter extends com.ellefen.cassandracloud.adapter.cassandra.binary2.FloatCodec {
   public static FloatValueFormatter INSTANCE = new FloatValueFormatter(new IntReader());

   com.ellefen.cassandracloud.adapter.cassandra.ByteReader context;

   FloatValueFormatter(com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader) {
      super(reader);
   }

   @Override
   public void appendTo(com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport channel,StringBuilder out) {
      com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer st = channel.stream;
      int sz = st.readInt();
      // A length of zero or less appends null. A length other than 4 goes to throwProtocolError.
      // Otherwise the next int's bits are printed as a float, so 0x3FC00000 prints 1.5.
      if (sz <= 0) {
         out.append("null");
      }
      else {
         if (sz != 4) {
            channel.throwProtocolError();
         }
         out.append(Float.intBitsToFloat(st.readInt()));
      }
   }
}
