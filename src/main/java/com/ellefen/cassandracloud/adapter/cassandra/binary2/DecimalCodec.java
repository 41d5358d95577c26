/*
 * Decodes decimal values into BigDecimal, reading either from a transport stream or from a
 * ProtocolHandler's array. Each payload is a 4-byte big-endian scale followed by a
 * two's-complement unscaled integer.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.sql.DriverException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class DecimalCodec extends Codec 
{
  public static DecimalCodec INSTANCE = new DecimalCodec( new ShortLengthReader() );
  com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader;
  protected DecimalCodec( com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader ) { this.reader = reader; };

  @Override
  public BigDecimal decode(AbstractTransport reader) throws DriverException
  {
    com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer stream = reader.stream;
    int len = stream.readInt();
    // A length of zero or less is null. A length below 5 is rejected because the scale alone takes
    // 4 bytes and at least one unscaled byte must follow.
    if( len <= 0 ) return null;
    if( len < 5 ) reader.throwProtocolError();
    int scale = stream.readInt();
    byte[] bytes = readBytes( stream, len - 4 );
    BigInteger v = new BigInteger( bytes );
    // The result is unscaled × 10^-scale, so scale 2 with unscaled bytes 04 D2 (1234) gives 12.34.
    return new BigDecimal( v, scale );
  }

  /**
   * Reads in chunks starting at min(len, 8192) bytes and at most doubling, so a large declared
   * length is not allocated before its data has been read.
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
  public BigDecimal decode(ProtocolHandler reader ) throws DriverException 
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

    // This check only ensures the payload fits in the array. The first 4 payload bytes are then
    // taken as the scale and the remaining len-4 bytes as the unscaled value.
    if( size < pos + len )
    {
      throw CassandraErrorFactory.createProtocolError();
    }

    // The top byte keeps its sign, so the scale can be negative. For example, FF FF FF FF is -1,
    // which multiplies the unscaled value by 10.
    int scale = ((int)(buffer[pos]) << 24) | 
                (int)((buffer[pos+1] & 0xff) << 16) | 
                (int)((buffer[pos+2] & 0xff) << 8) | 
                (int)buffer[pos+3] & 0xff;

    byte[] bytes = new byte[len-4];
    System.arraycopy( buffer, pos + 4, bytes, 0, len-4 );

    BigInteger v = new BigInteger( bytes );

    reader.setIndex( pos + len );

    return new BigDecimal( v, scale );
  }

  @Override
  public boolean valuesEqual( Object o1, Object o2 )
  {
    // BigDecimal.equals also compares scale, so 1.0 and 1.00 are not equal.
    return ((BigDecimal)o1).equals( o2 );
  }

}
