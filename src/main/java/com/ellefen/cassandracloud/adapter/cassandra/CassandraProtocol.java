/*
 * Picks the version-specific reader, writer and session class for a native connection, and holds
 * the per-session query settings. The constructor sets channel and encoder from connection.version
 * (2, 3 or 4). create chooses the concrete subclass for the same versions. parseConsistency maps
 * consistency names to the numeric codes declared here. Subclasses supply query execution, paging,
 * row reading and value decoding through the abstract methods. activate records an instance as
 * connection.state, the one current session for that connection, and readies its input stream.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.ProtocolSession;

public abstract class CassandraProtocol
{
  public AbstractTransport channel;
  public AbstractMessageSink encoder;
  public NativeConnection connection;
  protected int flags;
  protected short consistency;
  protected short serialConsistency;

  public CassandraProtocol( NativeConnection connection, ConnectionOptions options )
  {
    this.connection = connection;

    // For a version outside 2 to 4 none of these branches runs, so channel and encoder stay null.
    if( 2 == connection.version )
    {
      this.channel = new com.ellefen.cassandracloud.adapter.cassandra.binary2.ResponseReader( connection );
      this.encoder = new com.ellefen.cassandracloud.adapter.cassandra.binary2.ProtocolWriterV2( connection );
    }
    else if( 3 == connection.version )
    {
      this.channel = new com.ellefen.cassandracloud.adapter.cassandra.binary3.ResponseHeader( connection );
      this.encoder = new com.ellefen.cassandracloud.adapter.cassandra.binary3.FrameWriter( connection );
    }
    else if( 4 == connection.version )
    {
      this.channel = new com.ellefen.cassandracloud.adapter.cassandra.binary4.FrameReader( connection );
      this.encoder = new com.ellefen.cassandracloud.adapter.cassandra.binary4.ProtocolV4Frame( connection );
    }
    
    // Without options, flags is 0 and both consistencies are QUORUM (4). With options, flags takes
    // the native fetch size, consistency takes the read consistency and serialConsistency takes
    // the write consistency.
    if( null == options )
    {
      this.flags = 0;
      this.consistency = QUORUM;
      this.serialConsistency = QUORUM;
    }
    else
    {
      this.flags = options.getNativeFetchSize();
      this.consistency = options.getReadConsistency();
      this.serialConsistency = options.getWriteConsistency();
    }
  }

  /**
   * Returns the subclass for the connection's version, or null for any version other than 2, 3 or
   * 4, so callers must check the result before using it.
   */
  static CassandraProtocol create( NativeConnection connection, ConnectionOptions options )
  {
    if( 2 == connection.version )
    {
      return new com.ellefen.cassandracloud.adapter.cassandra.binary2.AuthenticatingSession( connection , options );
    }
    else if( 3 == connection.version )
    {
      return new com.ellefen.cassandracloud.adapter.cassandra.binary3.ProtocolFactory( connection, options );
    }
    else if( 4 == connection.version )
    {
      // version 4 uses the version 3 implementation
      return new com.ellefen.cassandracloud.adapter.cassandra.binary3.ProtocolFactory( connection, options );
    }
    else
    {
      return null;
    }
  }

  /**
   * Numeric consistency codes. parseConsistency returns these, and the constructor uses QUORUM as
   * its default.
   */
  public static final int ANY = 0x0000;
  public static final int ONE = 0x0001;
  public static final int TWO = 0x0002;
  public static final int THREE = 0x0003;
  public static final int QUORUM = 0x0004;
  public static final int ALL = 0x0005;
  public static final int LOCAL_QUORUM = 0x0006;
  public static final int EACH_QUORUM = 0x0007;
  public static final int SERIAL = 0x0008;
  public static final int LOCAL_SERIAL = 0x0009;
  public static final int LOCAL_ONE = 0x000A;

  /**
   * The name is upper-cased before matching, so "local_quorum" yields LOCAL_QUORUM (6). An
   * unrecognised name yields -1 rather than an exception. A null argument fails at toUpperCase.
   */
  static short parseConsistency( String consistency )
  {
    consistency = consistency.toUpperCase();
    if( consistency.equals( "ANY" ) ) return ANY;
    else if( consistency.equals( "ONE" ) ) return ONE;
    else if( consistency.equals( "TWO" ) ) return TWO;
    else if( consistency.equals( "THREE" ) ) return THREE;
    else if( consistency.equals( "QUORUM" ) ) return QUORUM;
    else if( consistency.equals( "ALL" ) ) return ALL;
    else if( consistency.equals( "LOCAL_QUORUM" ) ) return LOCAL_QUORUM;
    else if( consistency.equals( "EACH_QUORUM" ) ) return EACH_QUORUM;
    else if( consistency.equals( "SERIAL" ) ) return SERIAL;
    else if( consistency.equals( "LOCAL_SERIAL" ) ) return LOCAL_SERIAL;
    else if( consistency.equals( "LOCAL_ONE" ) ) return LOCAL_ONE;
    else return (short)-1;
  }

  public abstract int executeQuery(String query, boolean prepareOnly) throws DriverException;
  public abstract int fetchNextPage() throws DriverException;
  public abstract int executeUpdate(String query, boolean prepareOnly) throws DriverException;
  public abstract int executeUpdate(String query, byte[][] values) throws DriverException;
  public abstract int startup();
  public abstract void authenticate(int authType, ConnectionOptions options);
  public abstract String[] readVersions() throws DriverException;
  public abstract int readRow(String[] columns) throws DriverException;
  public abstract void finishResult() throws DriverException;
  public abstract void consumeRow() throws DriverException;
  public abstract Object readValue( ColumnDescriptor column, ProtocolHandler reader, Object o) throws DriverException;
  public abstract Codec getKeyCodec();
  public abstract Codec getValueCodec();
  public abstract ProtocolHandler createReader(ProtocolSession session, ColumnDescriptor column);
  public abstract ProtocolHandler createReader(ProtocolSession session, ColumnDescriptor column, boolean asArray);
  public abstract ProtocolHandler createReader(ProtocolSession session, ColumnDescriptor key, ColumnDescriptor value);
  public abstract int getAuthType();

 /**
  * Makes this session the connection's current one. If another session was current, its channel is
  * flushed first; if this one already was, its channel is stopped first. Then this channel is
  * stopped, connection.state is set to this, the encoder's pending output is flushed, and the
  * channel's stream is pointed at its underlying channel and reset, so reading starts from a clean
  * buffer.
  */
 public void activate()
  {
    if( null != connection.state )
    {
      if( this == connection.state )
      {
        this.channel.stop();
      }
      else
      {
        connection.state.channel.flush();
      }
    }

    this.channel.stop();
    this.connection.state = this;
    this.encoder.flush();

    this.channel.stream = this.channel.channel;

    this.channel.stream.reset();
  }
}
