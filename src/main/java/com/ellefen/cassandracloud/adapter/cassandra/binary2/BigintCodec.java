/*
 * Decodes 8-byte big-endian signed integers into Long values and compares decoded values. Input
 * comes either from a transport's input stream or from a byte array held by a ProtocolHandler.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.sql.DriverException;

public class BigintCodec extends Codec 
{
  public static BigintCodec INSTANCE = new BigintCodec( new ShortLengthReader() );
  com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader;
  protected BigintCodec( com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader ) { this.reader = reader; };

  /**
   * Stream path: a 4-byte length precedes the value. A length of zero or less means null, and any
   * length other than 8 is reported as a protocol error before the value bytes are read.
   */
  @Override
  public Long decode( AbstractTransport reader ) throws DriverException
  {
    com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer stream = reader.stream;
    int len = stream.readInt();
    if( len <= 0 ) return null;
    if( len != 8 ) reader.throwProtocolError();
    return stream.readLong();
  }

  /**
   * Array path: the length prefix is read by the ByteReader given at construction. The value must
   * be exactly 8 bytes and lie within the array; on success the handler's index moves just past
   * it.
   */
  @Override
  public Long decode(ProtocolHandler reader ) throws DriverException 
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

    if( 8 == len && (size >= pos + len) ) {}
    else
    {
      throw CassandraErrorFactory.createProtocolError();
    }

    // Bytes are combined most significant first, and only the top byte keeps its sign, so FF FF FF
    // FF FF FF FF FE gives -2.
    Long v = (long)(buffer[pos++]) << 56 |
             (long)(buffer[pos++] & 0xff) << 48 |
             (long)(buffer[pos++] & 0xff) << 40 |
             (long)(buffer[pos++] & 0xff) << 32 |
             (long)(buffer[pos++] & 0xff) << 24 |
             (long)(buffer[pos++] & 0xff) << 16 |
             (long)(buffer[pos++] & 0xff) << 8 |
             (long)buffer[pos++] & 0xff;

    reader.setIndex( pos );

    return v;
  }

  @Override
  public boolean valuesEqual( Object o1, Object o2 )
  {
    return ((Long)o1).equals( o2 );
  }
}
