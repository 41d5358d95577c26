/*
 * Turns length-prefixed byte runs from a ProtocolHandler's array into strings using the session's
 * decoder, and compares decoded strings.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary2;

import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.ConversionException;

/**
 * Decodes text; the stream path delegates to ResponseReader.readText, so it needs a ResponseReader
 * transport.
 */
public class VarcharCodec extends Codec 
{
  public static VarcharCodec INSTANCE = new VarcharCodec( new ShortLengthReader() );
  com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader;
  protected VarcharCodec( com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader ) { this.reader = reader; }

  /**
   * Any transport that is not a ResponseReader fails at this cast with ClassCastException.
   */
  @Override
  public String decode(AbstractTransport reader) throws DriverException 
  { 
    return ((ResponseReader)reader).readText();
  }

  @Override
  public String decode(ProtocolHandler reader) throws DriverException 
  { 
    byte[] buffer = reader.getBytes();
    int size = buffer.length;
    int pos = reader.getIndex(); 
    String str = null;
    int hdr = this.reader.prefixSize();

    if( size < pos + hdr )
    {
      throw CassandraErrorFactory.createProtocolError();
    }

    int len = this.reader.readLength( buffer, pos );
    pos += hdr;

    // Both the prefix and the full payload must lie within the array before decoding.
    if( size < pos + len )
    {
      throw CassandraErrorFactory.createProtocolError();
    }

    // Bytes the session cannot convert yield null instead of an error. The index is still moved
    // past them, so the next value is read from the right place.
    try
    {
      str = reader.getSession().decode( buffer, pos, len );
    }
    catch( ConversionException e )
    {
      str = null;
    }

    reader.setIndex( pos + len );

    return str;
  }

  /**
   * o1 must be non-null, since equals is called on it.
   */
  @Override
  public boolean valuesEqual( Object o1, Object o2 )
  {
    return ((String)o1).equals( o2 );
  }
}
