/*
 * Decodes 8-byte IEEE 754 doubles from a transport stream or a ProtocolHandler's array. The
 * big-endian bits are assembled and converted with Double.longBitsToDouble.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.sql.DriverException;

public class DoubleCodec extends Codec 
{
  public static DoubleCodec INSTANCE = new DoubleCodec( new ShortLengthReader() );
  com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader;
  protected DoubleCodec( com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader ) { this.reader = reader; };

  /**
   * Stream path: a length of zero or less gives null, and any length other than 8 is a protocol
   * error.
   */
  @Override
  public Double decode(AbstractTransport reader) throws DriverException
  {
    com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer stream = reader.stream;
    int len = stream.readInt();
    if( len <= 0 ) return null;
    if( len != 8 ) reader.throwProtocolError();
    long l = stream.readLong();
    double v = Double.longBitsToDouble( l );
    return v;
  }

  /**
   * Array path: the value must be exactly 8 bytes inside the array; afterwards the index points
   * just past it.
   */
  @Override
  public Double decode(ProtocolHandler reader ) throws DriverException 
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

    // Bytes are combined most significant first, so 3F F0 00 00 00 00 00 00 becomes the bit
    // pattern of 1.0.
    Long l = (long)(buffer[pos++]) << 56 |
             (long)(buffer[pos++] & 0xff) << 48 |
             (long)(buffer[pos++] & 0xff) << 40 |
             (long)(buffer[pos++] & 0xff) << 32 |
             (long)(buffer[pos++] & 0xff) << 24 |
             (long)(buffer[pos++] & 0xff) << 16 |
             (long)(buffer[pos++] & 0xff) << 8 |
             (long)buffer[pos++] & 0xff;

    double v = Double.longBitsToDouble( l );

    reader.setIndex( pos );

    return v;
  }

  @Override
  public boolean valuesEqual( Object o1, Object o2 )
  {
    // Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ.
    return ((Double)o1).equals( o2 );
  }

}
