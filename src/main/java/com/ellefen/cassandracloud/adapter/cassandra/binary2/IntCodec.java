/*
 * Decodes 4-byte big-endian signed integers into Integer values, from a transport stream or from a
 * ProtocolHandler's array.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.sql.DriverException;

public class IntCodec extends Codec 
{
  public static IntCodec INSTANCE = new IntCodec( new ShortLengthReader() );
  com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader;
  protected IntCodec( com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader ) { this.reader = reader; };

  /**
   * Stream path: a length of zero or less returns null, and any length other than 4 is a protocol
   * error.
   */
  @Override
  public Integer decode(AbstractTransport reader) throws DriverException
  {
    com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer stream = reader.stream;
    int len = stream.readInt();
    if( len <= 0 ) return null;
    if( len != 4 ) reader.throwProtocolError();
    return stream.readInt();
  }

  /**
   * Array path: the length prefix comes from the constructor's ByteReader. The value must be
   * exactly 4 bytes within the array, and the index ends just past it.
   */
  @Override
  public Integer decode(ProtocolHandler reader ) throws DriverException 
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

    // Only the top byte is left unmasked, so its sign carries into bit 31. FF FF FF FE gives -2,
    // while 00 00 01 00 gives 256.
    Integer v = (int)(buffer[pos++]) << 24 |
            (int)(buffer[pos++] & 0xff) << 16 |
            (int)(buffer[pos++] & 0xff) << 8 |
            (int)buffer[pos++] & 0xff;
    reader.setIndex( pos );

    return v;
  }

  @Override
  public boolean valuesEqual( Object o1, Object o2 )
  {
    return ((Integer)o1).equals( o2 );
  }
}
