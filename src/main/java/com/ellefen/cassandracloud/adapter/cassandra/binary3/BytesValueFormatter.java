/*
 * Renders a blob column value as text: the decoded bytes are appended as 0x followed by two
 * lowercase hex digits per byte, or as null when decode yields nothing.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

public class BytesValueFormatter extends com.ellefen.cassandracloud.adapter.cassandra.binary2.BlobCodec {
   public static BytesValueFormatter INSTANCE = new BytesValueFormatter(new IntReader());

   com.ellefen.cassandracloud.adapter.cassandra.ByteReader context;

   BytesValueFormatter(com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader) {
      super(reader);
   }

   /**
    * Each byte is masked to 0..255 and split into its high and low nibble, so 0xAF, which is -81
    * as a signed byte, becomes af and the output is twice the input length.
    */
   private static String toHex(byte[] buf) {
      char[] encoded = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

      char[] value = new char[buf.length << 1];
      for (int i = 0; i < buf.length; i++) {
         int next = buf[i] & 0xFF;
         value[i << 1] = encoded[next >>> 4];
         value[(i << 1) + 1] = encoded[next & 0xF];
      }
      return new String(value);
   }

   @Override
   public void appendTo(com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport channel,StringBuilder out) {
      com.ellefen.cassandracloud.sql.types.BytesValue bytesValue = decode(channel);
      if (bytesValue == null) {
         out.append("null");
      }
      else {
         out.append("0x").append(toHex(bytesValue.getBytes()));
      }
   }
}
