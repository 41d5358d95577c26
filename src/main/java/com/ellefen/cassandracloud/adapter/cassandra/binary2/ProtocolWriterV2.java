/*
 * Builds protocol version 2 request frames in the connection's send buffer. Each send method
 * writes an 8-byte header with a zero body length through writeHeader and then the body, and flush
 * patches the real body length into the header before sending. The Kerberos methods keep one
 * client from sendKerberosToken to the later answerChallenge calls, so the initial token has to go
 * out before any challenge can be answered.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandrautil.KerberosClient;
import com.ellefen.cassandrautil.KerberosClientFactory;

import java.nio.charset.Charset;

public class ProtocolWriterV2 extends com.ellefen.cassandracloud.adapter.cassandra.AbstractMessageSink {
   /**
    * Version, flags, stream and opcode bytes plus a 4-byte length; writeFrameLength subtracts this
    * to get the body length.
    */
   private static final int HEADER_SIZE = 8;
   private static final int INT_SIZE = 4;

   protected byte protocolVersion;

   /**
    * Set by sendKerberosToken and used by answerChallenge; cleared after a failure in either one.
    */
   KerberosClient saslClient = null;

   public ProtocolWriterV2(com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection connect) {
      super(connect);
      this.protocolVersion = 2;
   }

   /**
    * Writes version, flags 0, the stream id masked to seven bits, the opcode and a placeholder
    * length of 0. writeFrameLength writes the length at absolute offset 4, so the header has to
    * start at position 0 of the buffer.
    */
   protected void writeHeader(byte type, int streamId) {
      this.sender.ensureCapacity(0);
      this.sender.writeByte(this.protocolVersion);
      this.sender.writeByte((byte) 0);
      this.sender.writeByte((byte) (streamId & 0x7F));
      this.sender.writeByte(type);
      this.sender.writeInt(0); // body length, filled in by writeFrameLength
   }

   @Override
   public void sendCredentials(String user, String pwd, int streamId) {
      this.sender.ensureCapacity(0x4000);
      this.writeHeader((byte) 0x0F, streamId);

      // The token is a zero byte, the UTF-8 user, another zero byte and then the UTF-8 password;
      // user bob with password pw gives 7 bytes (2 separators + 3 + 2).
      byte[] usb = user.getBytes(Charset.forName("UTF-8"));
      byte[] pwb = pwd.getBytes(Charset.forName("UTF-8"));
      byte[] token = new byte[usb.length
            + pwb.length + 2];

      token[0] = 0;
      System.arraycopy(usb,0,token,1,usb.length);
      token[usb.length+1] = 0;
      System.arraycopy(pwb,0,token,usb.length+2,pwb.length);
      this.sender.writeLongBytes(token);
   }

   @Override
   public void sendKerberosToken(String servicePrincipal, String loginContext, int streamId) throws com.ellefen.cassandrautil.UtilException {
      byte[] token;
      try {
         // A new client is created and logged in on every call, replacing any earlier one.
         this.saslClient = KerberosClientFactory.createClient(servicePrincipal,loginContext);
         this.saslClient.login();

         // Generate the initial token
         token = saslClient.createInitialToken(null);

         // set the client's user name
         String name = saslClient.getPrincipalName()+"@"+saslClient.getRealm();
         this.saslClient.setUserName(name);

      } catch (com.ellefen.cassandrautil.UtilException e) {
         // On failure the half-built client is disposed and cleared, so answerChallenge never
         // reuses a client that failed to log in.
         if (null != this.saslClient) {
            try { this.saslClient.dispose();} catch (com.ellefen.cassandrautil.UtilException ignored) {} 
            this.saslClient = null;
         }
         throw this.sender.connection.errorFactory.createAuthenticationError(e.getMessage());
      }

      // The frame is written only after login and token creation have both succeeded.
      this.sender.ensureCapacity(0x4000);
      this.writeHeader((byte) 0x0F, streamId);
      this.sender.writeLongBytes(token);
   }

   @Override
   public void answerChallenge(byte[] buf, int streamId) throws com.ellefen.cassandrautil.UtilException {
      byte[] bytes;
      try {
         // Needs a client left by a successful sendKerberosToken; the whole challenge buffer is
         // passed together with the constant 7.
         bytes = this.saslClient.processToken(buf, buf.length,7);
      } catch (com.ellefen.cassandrautil.UtilException ex) {
         if (null != this.saslClient) {
            try { this.saslClient.dispose();} catch (com.ellefen.cassandrautil.UtilException ignored) {} 
            this.saslClient = null;
         }
         throw this.sender.connection.errorFactory.createAuthenticationError(ex.getMessage());
      }

      this.sender.ensureCapacity(0x4000);
      this.writeHeader((byte) 0x0F, streamId);
      this.sender.writeLongBytes(bytes);
   }

   @Override
   public void sendStartup(int streamId) {
      // The STARTUP body is a string map with one entry asking for CQL version 3.0.0.
      this.writeHeader((byte) 0x01, streamId);

      String[][] map = new String[1][];
      map[0] = new String[] { "CQL_VERSION", "3.0.0" };
      this.sender.writeStringPairs(map, (short) 1);
   }

   @Override
   public void sendQuery(String query, short consistency, int streamId, byte[] next, int fetchSize) {
      // No bound values are passed, so the values flag stays clear.
      sendQuery(query, consistency, streamId, next, fetchSize, null);
   }

   /**
    * QUERY; values bound to the ? markers follow the flags as [short n] and n [bytes], a null
    * value as length -1.
    */
   @Override
   public void sendQuery(String query, short consistency, int streamId, byte[] next, int fetchSize, byte[][] values) {
      // Body order is query, consistency, flags byte, then values, page size and paging state as
      // the flags allow. Flag 0x2 is always set. With values, a page size and a paging state, the
      // flags are 0x2|0x1|0x4|0x8 = 0x0F.
      this.writeHeader((byte) 0x07, streamId);
      this.sender.writeLongString(query);
      this.sender.writeShort(consistency);

      byte flags = 0x2; // SKIP_METADATA
      if (values != null)
         flags |= 0x1;  // with values
      if (next != null)
         flags |= 0x8;  // with paging state
      if (fetchSize != 0)
         flags |= 0x4;  // set page size
      this.sender.writeByte(flags);
      if (values != null) {
         this.sender.writeShort((short) values.length);
         for (byte[] value : values) {
            // Room for the length, and after a null (no writeRaw) for the fields that follow.
            this.sender.grow(this.sender.getPosition() + 68);
            if (value == null)
               this.sender.writeInt(-1);
            else
               this.sender.writeLongBytes(value);
         }
      }
      // The page size is written only when its flag is set.
      if (fetchSize != 0)
         this.sender.writeInt(fetchSize);
      if (next != null)
         this.sender.writeLongBytes(next);
   }

   /**
    * Patches the body length at header offset 4 and puts the write position back; a 50-byte frame
    * gets length 42, and a position under 8 gives 0.
    */
   public void writeFrameLength() {
      int pos = this.sender.getPosition();
      int pos2 = pos - HEADER_SIZE;
      if (pos2 < 0)
         pos2 = 0;
      this.sender.setPosition(4); // offset of the body length in the header
      this.sender.writeLength(pos2);
      this.sender.setPosition(pos);
   }

   @Override
   public void flush() {
      // The length has to be patched before the buffer is sent.
      this.writeFrameLength();
      this.sender.flush();
   }
}
