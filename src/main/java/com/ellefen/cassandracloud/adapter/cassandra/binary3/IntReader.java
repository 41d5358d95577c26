/*
 * Reads 4 byte big-endian length prefixes, as used by version 3 values.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;

public class IntReader implements ByteReader
{

   public IntReader()
   {
   }

   
   @Override
   public int prefixSize()
   {
      return 4;
   }

   
   @Override
   public int readLength (
         byte[] data, 
         int index)
   {
      // Bytes 00 00 01 02 give 258, and FF FF FF FF gives -1.
      return (data[index++] & 0xFF) << 24 | 
            (data[index++] & 0xFF) << 16 | 
            (data[index++] & 0xFF) << 8 | 
            (data[index++] & 0xFF);
   }
}
