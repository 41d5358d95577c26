/*
 * Decodes one-byte boolean values from either a transport stream or a ProtocolHandler's byte
 * array. Any non-zero byte counts as true.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.sql.DriverException;

public class BooleanCodec extends Codec 
{
  public static BooleanCodec INSTANCE = new BooleanCodec( new ShortLengthReader() );
  com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader;
  protected BooleanCodec( com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader ) { this.reader = reader; };

  /**
   * Stream path: a length of zero or less returns null, and any length other than 1 is a protocol
   * error. Otherwise one byte is read.
   */
  @Override
  public Boolean decode(AbstractTransport reader) throws DriverException
  {
    com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer stream = reader.stream;
    int len = stream.readInt();
    if( len <= 0 ) return null;
    if( len != 1 ) reader.throwProtocolError();
    byte v = stream.readByte();
    return ( 0 != v );
  }

  /**
   * Array path: unlike the stream path there is no null case. Any length other than 1, including
   * zero or negative, raises a protocol error, as does a byte past the array end.
   */
  @Override
  public Boolean decode(ProtocolHandler reader ) throws DriverException 
  { 
    byte[] buffer = reader.getBytes();
    int size = buffer.length;
    int pos = reader.getIndex(); 
    int hdr = this.reader.prefixSize();

    if( size < pos + hdr )
    {
      throw CassandraErrorFactory.createProtocolError();
    }

    int len = this.reader.readLength( buffer, pos );
    pos += hdr;

    if( 1 == len && (size >= pos + len) ) {}
    else
    {
      throw CassandraErrorFactory.createProtocolError();
    }

    // Any non-zero byte, such as 0x02, gives true.
    Boolean v = ( 0 != buffer[pos] );

    reader.setIndex( pos + 1 );

    return v;
  }

  @Override
  public boolean valuesEqual( Object o1, Object o2 )
  {
    return ((Boolean)o1).equals( o2 );
  }
}
