/*
 * Decodes 4-byte IEEE 754 floats from a transport stream or a ProtocolHandler's array. Each value
 * is widened to Double, so callers and valuesEqual deal in Double.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.sql.DriverException;

public class FloatCodec extends Codec 
{
  public static FloatCodec INSTANCE = new FloatCodec( new ShortLengthReader() );
  com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader;
  protected FloatCodec( com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader ) { this.reader = reader; };

  /**
   * Stream path: a length of zero or less is null, and any length other than 4 is a protocol
   * error.
   */
  @Override
  public Double decode(AbstractTransport reader) throws DriverException
  {
    com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer stream = reader.stream;
    int len = stream.readInt();
    if( len <= 0 ) return null;
    if( len != 4 ) reader.throwProtocolError();
    int i = stream.readInt();
    float f = Float.intBitsToFloat( i );
    return (double)f;
  }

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

    if( 4 == len && (size >= pos + len) ) {}
    else
    {
      throw CassandraErrorFactory.createProtocolError();
    }

    // Big-endian assembly, so 3F 80 00 00 gives the bit pattern of 1.0f.
    int i = (int)(buffer[pos++]) << 24 |
            (int)(buffer[pos++] & 0xff) << 16 |
            (int)(buffer[pos++] & 0xff) << 8 |
            (int)buffer[pos++] & 0xff;

    float f = Float.intBitsToFloat( i );

    reader.setIndex( pos );

    // Widening keeps the float's exact value, so 0.1f comes back as 0.10000000149011612 rather
    // than 0.1.
    return (double)f;
  }

  @Override
  public boolean valuesEqual( Object o1, Object o2 )
  {
    return ((Double)o1).equals( o2 );
  }

}
