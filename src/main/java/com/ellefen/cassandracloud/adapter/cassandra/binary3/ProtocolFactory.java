package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.Column;
import com.ellefen.cassandracloud.adapter.cassandra.ConnectOptions;
import com.ellefen.cassandracloud.adapter.cassandra.ValueBuffer;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.BaseProtocolFactory;
import com.ellefen.cassandracloud.adapter.cassandra.network.Channel;
import com.ellefen.cassandrautil.ProtocolSession;

/**
 * Manufactures objects used to interact with C*.  Each variant
 * of the binary protocol extends a protocol factory to create
 * version specific objects.
 */
public class ProtocolFactory extends BaseProtocolFactory
{

   /**
    * Constructor for ProtocolFactory.
    */
   public ProtocolFactory (
         Channel socket, 
         ConnectOptions connect)
   {
      super(socket, connect);
   }
   
   
   @Override
   protected int nextStreamId ()
   {
      // Stream ids cycle through 0 to 127, wrapping from 127 back to 0.
      return streamId = ++streamId & 0x7F;
   }
   
   
   @Override
   public ValueBuffer createSingleValues (
         ProtocolSession session,
         Column column)
   {
      return new SingleValues (
            session, 
            column);
   }


   @Override
   public ValueBuffer createListValues (
         ProtocolSession session,
         Column column,
         boolean lazy)
   {
      return new ListValues (
            session,
            column, 
            lazy);
   }
   

   @Override
   public ValueBuffer createPairedValues (
         ProtocolSession session,
         Column keyColumn, 
         Column valueColumn)
   {
      return new PairedValues (
            session, 
            keyColumn, 
            valueColumn);
   }

}
