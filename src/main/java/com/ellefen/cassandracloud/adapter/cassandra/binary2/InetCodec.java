/*
 * Decodes inet values into text, from either a transport stream or a ProtocolHandler's array. A
 * 4-byte payload becomes dotted decimal, and a 16-byte payload becomes colon-separated
 * hexadecimal.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.sql.DriverException;

public class InetCodec extends Codec 
{
  public static InetCodec INSTANCE = new InetCodec( new ShortLengthReader() );
  com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader;
  protected InetCodec( com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader ) { this.reader = reader; };

  /**
   * Lower-case hex digits indexed by nibble value; both decode paths use them for 16-byte
   * payloads.
   */
  public static final byte[] HEX_DIGITS = new byte[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  @Override
  public String decode(AbstractTransport reader) throws DriverException
  {
    com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer stream = reader.stream;
    int len = stream.readInt();
    if( len <= 0 ) return null;
    // Only 4 and 16 are valid lengths; a length of zero or less is null.
    if( (len != 4) && (len != 16)) reader.throwProtocolError();
    byte[] bytes = readBytes( stream, len );
    StringBuilder b = new StringBuilder();

    // Each byte becomes two hex digits, and a colon is written before bytes 2, 4, and so on up to
    // 14. This gives eight groups of four digits, with leading zeros kept and zero runs not
    // shortened, so bytes 00 0A print as 000a.
    if( 16 == bytes.length )
    {
      int s = 2;
      for( int i = 0; i < 16; i++ )
      {
        if( i == s )
        {
          b.append( ':' );
          s += 2;
        }
        b.append( (char)HEX_DIGITS[(bytes[i] & 0xf0) >> 4] ).append( (char)HEX_DIGITS[(bytes[i] & 0xf)] );
      }
    }
    else if( 4 == bytes.length )
    {
      for( int i = 0; i < 4; i++ )
      {
        // Masking with 0xff prints each byte as 0 to 255, so 0xFF gives 255 rather than -1.
        b.append( (int)(bytes[i] & 0xff) );
        if( i != 3 ) b.append( '.' );
      }
    }

    return b.toString();
  }

  /**
   * Reads in chunks starting at min(len, 8192) bytes. Since the caller has already limited len to
   * 4 or 16, this is a single read.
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
  public String decode(ProtocolHandler reader ) throws DriverException 
  { 
    StringBuilder sb = new StringBuilder();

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

    // The bounds check runs for any length before the 4-or-16 test. A wrong but in-range length
    // therefore reaches the protocol error below without the index having moved.
    if( size < pos + len )
    {
      throw CassandraErrorFactory.createProtocolError();
    }

    if( 16 == len )
    {
      int s = 2;
      for( int i = 0; i < 16; i++ )
      {
        if( i == s )
        {
          sb.append( ':' );
          s += 2;
        }
        byte b = buffer[pos+i];
        sb.append((char)HEX_DIGITS[(b & 0xf0) >> 4]).append( (char)HEX_DIGITS[(b & 0xf)] );
      }
    }
    else if( 4 == len )
    {
      sb.append((int)(buffer[pos] & 0xff));
      for( int i = 1; i < 4; i++ )
      {
        sb.append( '.' ).append((int)(buffer[pos+i] & 0xff) );
      }
    }
    else 
    {
      throw CassandraErrorFactory.createProtocolError();
    }

    // The index is only advanced after a valid address has been formatted.
    reader.setIndex( pos + len );

    return sb.toString();
  }

  @Override
  public boolean valuesEqual( Object o1, Object o2 )
  {
    return ((String)o1).equals( o2 );
  }
}
