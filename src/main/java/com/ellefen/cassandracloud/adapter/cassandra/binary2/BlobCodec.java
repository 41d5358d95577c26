/*
 * Decodes blob values into BytesValue by copying the raw bytes. Input comes either from a
 * transport stream with a 4-byte length or from a ProtocolHandler's array, using the constructor's
 * ByteReader for the prefix.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.types.BytesValue;

public class BlobCodec extends Codec 
{
  public static BlobCodec INSTANCE = new BlobCodec( new ShortLengthReader() );
  com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader;
  protected BlobCodec( com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader ) { this.reader = reader; };

  @Override
  public BytesValue decode(AbstractTransport reader) throws DriverException 
  {
    com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer buf = reader.stream;

    int len = buf.readInt();

    // Only a negative length means null here; a length of 0 gives an empty byte array.
    if( len < 0 ) return null;

    byte[] bytes = readBytes( buf, len );

    return new BytesValue(bytes, false);
  }

  /**
   * Grows the array as data arrives instead of allocating the declared length up front. It starts
   * at min(len, 8192) and at most doubles each step, reading exactly the bytes that fill the
   * current array. For len 20000 the sizes are 8192, 16384, then 20000, with a final read of 3616
   * bytes.
   */
  private static byte[] readBytes( com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer stream, int len ) throws DriverException
  {
    byte[] bytes = new byte[Math.min( len, 8192 )];
    int read = 0;
    while( read < len )
    {
      if( read == bytes.length )
      {
        bytes = java.util.Arrays.copyOf( bytes, (int)Math.min( (long)len, 2L * bytes.length ) );
      }
      int n = bytes.length - read;
      stream.readBytes( bytes, read, n );
      read += n;
    }
    return bytes;
  }

  @Override
  public BytesValue decode(ProtocolHandler reader ) throws DriverException 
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

    // The whole payload must fit in the array before anything is copied; afterwards the index
    // moves past it.
    if( size < pos + len )
    {
      throw CassandraErrorFactory.createProtocolError();
    }

    byte[] bytes = new byte[len];
    System.arraycopy( buffer, pos, bytes, 0, len );

    reader.setIndex( pos + len );

    return new BytesValue( bytes, false );
  }

  /**
   * Two nulls compare equal. Otherwise o1 must be non-null, since equals is called on it.
   */
  @Override
  public boolean valuesEqual( Object o1, Object o2 )
  {
    if( null == o1 && null == o2 ) return true;
    return ((BytesValue)o1).equals( (BytesValue)o2 );
  }
}
