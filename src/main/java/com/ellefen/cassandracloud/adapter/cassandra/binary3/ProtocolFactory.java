/*
 * Protocol version 3 session factory that supplies stream ids and picks the reader for result
 * columns. It returns SingleValues for one column, ListValues when a lazy flag is given, and
 * PairedValues for a key and a value column.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.ColumnDescriptor;
import com.ellefen.cassandracloud.adapter.cassandra.ConnectionOptions;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.AuthenticatingSession;
import com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection;
import com.ellefen.cassandrautil.ProtocolSession;

/**
 * Manufactures objects used to interact with C*.  Each variant
 * of the binary protocol extends a protocol factory to create
 * version specific objects.
 */
public class ProtocolFactory extends AuthenticatingSession
{

   /**
    * Constructor for ProtocolFactory.
    */
   public ProtocolFactory (
         NativeConnection socket, 
         ConnectionOptions connect)
   {
      super(socket, connect);
   }
   
   
   @Override
   protected int nextStreamId ()
   {
      // Advances the streamId field and keeps it in 0..127; from 127 the next id is 128 & 0x7F =
      // 0.
      return streamId = ++streamId & 0x7F;
   }
   
   
   @Override
   public ProtocolHandler createReader (
         ProtocolSession session,
         ColumnDescriptor column)
   {
      return new SingleValues (
            session, 
            column);
   }


   @Override
   public ProtocolHandler createReader (
         ProtocolSession session,
         ColumnDescriptor column,
         boolean lazy)
   {
      return new ListValues (
            session,
            column, 
            lazy);
   }
   

   @Override
   public ProtocolHandler createReader (
         ProtocolSession session,
         ColumnDescriptor keyColumn, 
         ColumnDescriptor valueColumn)
   {
      // Either column may be null, and PairedValues then skips that half of each pair.
      return new PairedValues (
            session, 
            keyColumn, 
            valueColumn);
   }

}
