/*
 * Reads one serialized collection into an array of decoded elements, which getValue then returns
 * one per call in order. execute must run before getValue, and each execute resets the cursor.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.ColumnDescriptor;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.ProtocolSession;

/**
 * Answers a cached array of values in binary format.
 */
public class SingleValues extends BufferedValue
{

   private Object[] values = ProtocolHandler.EMPTY_ARGS;
   public static final int KIND_SINGLE = 0;
   public static final int KIND_PAIR = 1;
   public static final int KIND_NONE = 2;
   private int cursor;
   Codec elementType;

   
   /**
    * Constructor for SingleValues.
    */
   public SingleValues (
         ProtocolSession session,
         ColumnDescriptor column)
   {
      super (session);
      this.elementType = column.getDataType ();
   }


   @Override
   public int execute (
         InputBuffer stream, 
         ColumnDescriptor column,
         boolean lowered)
      
   throws DriverException
   {
      write (stream);
      
      // A null value returns 0 without resetting the cursor or touching the cached array.
      if (super.data == null)
         return 0;

      cursor = 0;
      
      if (0 == super.length)
         return super.length;
      
      // The array only grows: after a 5 element value, a 3 element value reuses it and leaves
      // entries 3 and 4 from before.
      if (values.length < super.length)
         values = new Object [super.length];
      
      for (int i = 0; i < super.length; i++)
         values [i] = elementType.decode (this);

      return super.length;
   }


   @Override
   public Object getValue ()
   {
      return values [cursor++];
   }

}
