/*
 * Drives one client session over the binary protocol. startup sends the opening frame and records
 * which authenticator the server named. authenticate then finishes the password or Kerberos
 * exchange for that code. The execute methods send a query frame and parse its reply through
 * readResult, which reads the result header and column metadata and leaves the row values on the
 * input stream for readRow, consumeRow and readValue to take in order. For paged queries the
 * paging state of the last rows reply is kept in pendingToken and sent again with lastQuery by
 * fetchNextPage.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.CassandraProtocol;
import com.ellefen.cassandracloud.adapter.cassandra.ConnectionOptions;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.ProtocolSession;

import java.net.SocketException;
import java.util.Arrays;

public class AuthenticatingSession extends CassandraProtocol {
   /**
    * Row count announced by the last rows result; readRow returns -1 once consumedRows reaches it.
    */
   int fetchedRows;
   /**
    * Rows read or skipped since readResult set both counters back to zero.
    */
   int consumedRows;
   /**
    * Set by finishResult so that repeated calls stop the transport only once; readResult clears it
    * after a rows reply.
    */
   boolean finished;
   /**
    * Last stream id handed out; nextStreamId advances from this value.
    */
   public int streamId = 0;

   // authenticator reported by the server: 0 none, 1 password, 2 Kerberos
   private int authType;
   static final boolean FLAG_TRUE = true;
   static final boolean FLAG_FALSE = false;

   /**
    * Query text of the last executeQuery, sent again together with the paging state by
    * fetchNextPage.
    */
   String lastQuery;
   /**
    * Paging state of the last rows result, or null when none came or its length was negative; the
    * array is refilled in place when the next state has the same length.
    */
   byte[] pendingToken = null;

   public AuthenticatingSession(com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection connect,
         ConnectionOptions options) {
      super(connect,options);
   }

   /**
    * Pre-increments and masks to the low seven bits, so ids run 1 to 127 and then wrap: after 127
    * the next id is 128 & 0x7F = 0.
    */
   protected int nextStreamId() {
      return this.streamId = (++this.streamId)&0x7F;
   }

   /**
    * Reads exactly sz bytes. The buffer starts at no more than 8192 bytes and doubles, capped at
    * sz, each time it fills, so memory grows with the bytes read rather than all being reserved
    * for sz at once. For sz = 20000 the capacity goes 8192, 16384, 20000, and each pass reads up
    * to the current capacity. A sz of 0 returns an empty array without reading.
    */
   private static byte[] readSizedBytes(com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer st, int sz) {
      byte[] buf = new byte[Math.min(sz, 8192)];
      int off = 0;
      while (off < sz) {
         if (off == buf.length)
            buf = Arrays.copyOf(buf, (int) Math.min((long) buf.length * 2, (long) sz));
         int n = buf.length - off;
         st.readBytes(buf, off, n);
         off += n;
      }
      return buf;
   }

   @Override
   public int getAuthType() {
      // Returns the authenticator code set by startup; callers pass it to authenticate.
      return this.authType;
   }

   /**
    * Fills columns with the text values of the next row, one readText per slot, and returns how
    * many were read. It returns -1 without reading once every announced row has been consumed. The
    * array length decides how many values are read, so it has to match the result's column count.
    */
   @Override
   public int readRow(String[] columns) throws DriverException {
      int sz = columns.length;
      if (this.fetchedRows == this.consumedRows) {
         return -1;
      }

      for (int i = 0;i < sz;i++) {
         columns[i] = this.channel.readText();
      }
      this.consumedRows++;
      return sz;
   }

   /**
    * Only advances the counter; no bytes of the row are read from the stream here.
    */
   @Override
   public void consumeRow() throws DriverException {
      // skip the current row
      this.consumedRows++;
   }

   /**
    * finished is cleared again by readResult on the next rows reply, so between results only the
    * first call stops the transport.
    */
   @Override
   public void finishResult() throws DriverException {
      if (this.finished)
         return;
      this.channel.stop();
      this.finished = true;
   }

   /**
    * Sent with serialConsistency and a page-size argument of 0, so no page size is requested.
    * prepareOnly does not change the frame; it only makes readResult run with timeout 0, which
    * leaves the socket timeout untouched.
    */
   @Override
   public int executeUpdate(String query, boolean prepareOnly) throws DriverException {
      this.encoder.sendQuery(query,this.serialConsistency,this.nextStreamId(),null,0);
      this.activate();
      return this.readResult(prepareOnly ? 0 : this.connection.timeout);
   }

   /**
    * Runs a statement with ? markers and the serialized values bound to them.
    */
   @Override
   public int executeUpdate(String query, byte[][] values) throws DriverException {
      this.encoder.sendQuery(query,this.serialConsistency,this.nextStreamId(),null,0,values);
      this.activate();
      // Always reads with the connection timeout; this overload has no prepareOnly switch.
      return this.readResult(this.connection.timeout);
   }

   @Override
   public int executeQuery(String query, boolean prepareOnly) throws DriverException {
      // Recorded before sending so that fetchNextPage can send the same text with the paging
      // state.
      this.lastQuery = query;
      // this.flags is passed as the writer's fetchSize argument, so a nonzero value requests that
      // page size.
      this.encoder.sendQuery(query,this.consistency,this.nextStreamId(),null,this.flags);
      this.activate();
      return this.readResult(prepareOnly ? 0 : this.connection.timeout);
   }

   /**
    * Returns 0 when the last rows reply carried no paging state. Otherwise it sends lastQuery
    * again with that state and returns the new page's row count, read without changing the socket
    * timeout.
    */
   @Override
   public int fetchNextPage() throws DriverException {
      if (this.pendingToken == null)
         return 0;

      this.encoder.sendQuery(this.lastQuery, this.consistency, this.nextStreamId(), this.pendingToken, this.flags);
      this.activate();
      return this.readResult(0);
   }

   /**
    * Reads one RESULT reply and returns the row count for a rows result, or 1 for the void,
    * keyspace, prepared and schema-change kinds. A nonzero queryTimeOut in seconds sets the socket
    * read timeout to queryTimeOut*1000 ms for this read and sets it back to 0 on normal return; a
    * failure to set it is ignored. For example, 30 gives a 30000 ms timeout.
    */
   public int readResult(int queryTimeOut) {
      int af;
      if (queryTimeOut != 0) {
         try {
            this.connection.getSocket().setSoTimeout(queryTimeOut*1000);
         } catch (SocketException e1) {}
      }

      com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer st = this.channel.stream;
      // Reset before parsing so that a reply which is not a rows result leaves readRow returning
      // -1.
      this.fetchedRows = this.consumedRows = 0;
      // The transport reports the response opcode here; anything other than 0x08 is handed to
      // throwProtocolError before the body is read.
      if (this.channel.readHeader() != 0x08) {
         this.channel.throwProtocolError();
      }
      // The first int of the body is the result kind.
      switch (st.readInt()) {
         case 0x01: // void
            af = 1;
            break;

         case 0x02: // rows
            af = 0;
            boolean hasPagingState = false;
            boolean hasColumnSpecs = false;
            // Flag 0x02 means a paging state follows the column count.
            int flags = st.readInt();
            if (0 != (flags & 0x02))
               hasPagingState = FLAG_TRUE;
            // When flag 0x04 is clear, flag 1 says column specs are present and must be skipped;
            // without flag 1 it is a protocol error.
            if (0 == (flags & 0x04)) {
               if (0 == (flags & 1))
                  this.channel.throwProtocolError();
               else
                  hasColumnSpecs = FLAG_TRUE;
            }
            // The column count precedes the paging state and is needed to skip the column specs
            // after it.
            int columns = st.readInt();
            if (hasPagingState) {
               int sz = st.readInt();
               // A negative length clears the state. A length equal to that of the held token
               // refills that array in place; any other length gets a new array.
               if (sz < 0)
                  this.pendingToken = null;
               else if (this.pendingToken != null && this.pendingToken.length == sz)
                  st.readBytes(this.pendingToken, 0, sz);
               else
                  this.pendingToken = readSizedBytes(st, sz);
            }
            else {
               // No paging flag means this is the last page, so fetchNextPage will return 0.
               this.pendingToken = null;
            }
            if (hasColumnSpecs) {
               this.skipColumnSpecs(st,columns);
            }
            // The row count follows the metadata; the rows themselves stay on the stream for
            // readRow.
            this.fetchedRows = st.readInt();
            af = this.fetchedRows;
            // Reopens the result so a later finishResult call stops the transport again.
            this.finished = false;
            break;

         case 0x05: // schemaChange
            // The schema-change body is left unread and the transport is stopped.
            this.channel.stop();
            af = 1;
            break;

         case 0x03: // setKeyspace
            // The keyspace name is read and discarded.
            st.readString();
            af = 1;
            break;

         case 0x04: // prepared
            af = 1;
            break;

         default:
            this.channel.throwProtocolError();
            // af is assigned so that the variable is definitely assigned on this path as well.
            af = 1;
      }
      if (queryTimeOut != 0) {
         try {
            this.connection.getSocket().setSoTimeout(0);
         } catch (SocketException e) {}
      }
      return af;
   }

   /**
    * Sends STARTUP and returns the raw reply opcode. authType is worked out again on every call,
    * starting from -1. Any opcode other than 2 is read as a reply whose body begins with an
    * authenticator class name, and names are matched by suffix only, so a name ending in
    * PasswordAuthenticator selects 1 whatever its package.
    */
   @Override
   public int startup() {
      this.encoder.sendStartup(this.nextStreamId());
      this.activate();
      int af = this.channel.readHeader();

      // When authentication is required the server names its authenticator class
      this.authType = -1;
      if (af == 2) {
         // READY: no authentication required
         this.authType = 0;
      }
      else {
         String pt = this.channel.stream.readString();
         // A null name counts as no authentication. An unrecognized name leaves -1, which
         // authenticate rejects.
         if (pt == null) {
            // no authenticator named
            this.authType = 0;
         }
         else if (pt.endsWith("PasswordAuthenticator")) {
            this.authType = 1;
         }
         else if (pt.endsWith("KerberosAuthenticator")) {
            this.authType = 2;
         }
      }

      return af;
   }

   /**
    * Finishes the exchange for a code produced by startup. 0 sends nothing. 1 sends the user and
    * password once and expects opcode 0x10. 2 runs a Kerberos token loop. Any other code, -1
    * included, throws an authentication error.
    */
   @Override
   public void authenticate(int authType,ConnectionOptions options) {
      String username, password;
      switch(authType) {
         case 0:
            // No authentication required
            break;
         case 1:
            username = options.getUserId();
            password = options.getPassword();
            this.encoder.sendCredentials(username,password,this.nextStreamId());
            this.activate();
            try {
               // Any reply other than 0x10 is handed to throwProtocolError.
               int opcode = this.channel.readHeader();
               if (opcode != 0x10)
                  this.channel.throwProtocolError();
            }
            catch (Exception e) {
               // A failure while reading the reply becomes an authentication error; empty or null
               // credentials get a fixed hint instead of the underlying message.
               String msg;
               if (username == null || username.length() == 0 || password == null || password.length() == 0) {
                  msg = "Connection attempt failed. Please verify your login credentials. ";
               }
               else {
                  msg = e.getMessage();
               }
               throw this.connection.errorFactory.createAuthenticationError(msg);
            }
            // Reached only after a 0x10 reply, because the error path throws first.
            this.channel.stop();
            break;
         case 2:
            try {
               String servicePrincipal = options.getServicePrincipalName();
               // A null or empty service principal falls back to cassandra/ plus the server name;
               // server db1 gives cassandra/db1.
               if (null == servicePrincipal || 0 == servicePrincipal.length())
                  servicePrincipal = "cassandra/"+options.getServerName();
               String loginConfig = options.getLoginConfigName();
               this.encoder.sendKerberosToken(servicePrincipal,loginConfig,this.nextStreamId());
               this.activate();

               int opcode = this.channel.readHeader();
               com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer st = this.channel.stream;
               // Each reply that is not 0x10 is treated as a challenge. Its length-prefixed token,
               // empty when the length is negative, goes to answerChallenge and the next reply is
               // read, so the loop ends only on 0x10 or an exception.
               while (opcode != 0x10) {
                  int sz = st.readInt();
                  byte[] token = sz < 0 ? new byte[0] : readSizedBytes(st,sz);
                  this.encoder.answerChallenge(token,this.nextStreamId());
                  this.activate();
                  opcode = this.channel.readHeader();
               }
               this.channel.stop();
            }
            catch (com.ellefen.cassandrautil.UtilException ex) {
               // A UtilException from the Kerberos steps becomes an authentication error carrying
               // its message.
               throw this.connection.errorFactory.createAuthenticationError(ex.getMessage());
            }
            break;

         default:
            throw this.connection.errorFactory.createAuthenticationError("Server requires an unsupported authenticator: "+authType);
      }
   }

   /**
    * Queries system.local with prepareOnly set, so no socket timeout is applied, then reads the
    * two text columns of the first row straight from the channel. If no row comes back, both
    * entries stay null. finishResult runs in either case.
    */
   @Override
   public String[] readVersions() throws DriverException {
      int sz = this.executeQuery("select release_version, cql_version from system.local", true);
      String[] columns = new String[2];
      if (sz > 0) {
         // Cassandra version
         columns[0] = this.channel.readText();
         // CQL version
         columns[1] = this.channel.readText();
      }
      this.finishResult();
      return columns;
   }

   /**
    * Hands decoding of one value to objectReader on the raw channel, then returns its conversion
    * toward target.
    */
   @Override
   public Object readValue(com.ellefen.cassandracloud.adapter.cassandra.ColumnDescriptor column, com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler objectReader, Object target) throws DriverException {
      objectReader.execute(this.channel.channel, column, true);
      return objectReader.convert(target);
   }

   /**
    * Key and value codecs are a VarcharCodec and an IntCodec, each built with a new
    * ShortLengthReader on every call.
    */
   @Override
   public com.ellefen.cassandracloud.adapter.cassandra.Codec getKeyCodec() {
      return new VarcharCodec(new ShortLengthReader());
   }

   @Override
   public com.ellefen.cassandracloud.adapter.cassandra.Codec getValueCodec() {
      return new IntCodec(new ShortLengthReader());
   }

   /**
    * The overloads choose row data by arity: one descriptor gives list data, one descriptor plus
    * inner gives set data, and two descriptors give map data.
    */
   @Override
   public com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler createReader(ProtocolSession protocol,com.ellefen.cassandracloud.adapter.cassandra.ColumnDescriptor argument) {
      return new ListRowData(protocol,argument);
   }

   @Override
   public com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler createReader(ProtocolSession protocol,com.ellefen.cassandracloud.adapter.cassandra.ColumnDescriptor argument,boolean inner) {
      return new SetRowData(protocol,argument,inner);
   }

   @Override
   public com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler createReader(ProtocolSession protocol,com.ellefen.cassandracloud.adapter.cassandra.ColumnDescriptor key,
         com.ellefen.cassandracloud.adapter.cassandra.ColumnDescriptor value) {
      return new MapRowData(protocol,key,value);
   }

   /**
    * Reads the keyspace and table names and then, for each of n columns, its name and type option,
    * so the stream ends at the row count. The keyspace and table lengths are read as explicit
    * shorts before the strings, while column names rely on readString alone.
    */
   private final void skipColumnSpecs(com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer st,int n) {
      // keyspace
      st.readString(st.readShort());
      // table
      st.readString(st.readShort());
      for (int i=0;i<n;i++) {
         // column name
         st.readString();
         int columnType = st.readShort();
         skipValue(st,columnType);
      }
   }

   /**
    * Skips the extra bytes a type option carries. Custom types carry a class name, collections
    * carry their element type options, read recursively, user types carry keyspace, name and each
    * field's name and type, and tuples carry each component type. Any other id carries nothing and
    * returns without reading. A map of lists reads the key id, then the list id, then the element
    * id.
    */
   private final void skipValue(com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer st,int typeID) {
      switch (typeID) {
         case 0x00: // Custom type class name
            st.readString();
            return;
         case 0x20: // List of typeID
            skipValue(st,st.readShort());
            return;
         case 0x21: // Map of typeID => typeID
            skipValue(st,st.readShort());
            skipValue(st,st.readShort());
            return;
         case 0x22: // Set of typeID
            skipValue(st,st.readShort());
            return;
         case 0x30: // User defined: keyspace, type name, fields
            st.readString();
            st.readString();
            int sz = st.readShort();
            for (int i = 0;i < sz;i++) {
               // field name
               st.readString();
               int columnType = st.readShort();
               skipValue(st,columnType);
            }
            return;
         case 0x31: // Tuple
            int sz2 = st.readShort();
            for (int i = 0;i < sz2;i++) {
               skipValue(st,st.readShort());
            }
            return;   
      }
   }
}
