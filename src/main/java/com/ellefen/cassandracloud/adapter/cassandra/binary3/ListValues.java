/*
 * Reads a collection value into an array of decoded elements. execute fills data via write, then
 * decodes each element with the column's codec, and getValue hands the elements out in order. In
 * lazy mode getValue alternates each element with its index.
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
public class ListValues extends BufferedValue
{

   /**
    * Both arrays grow only when a larger collection arrives and are otherwise reused across
    * execute calls.
    */
   private Object[] values = ProtocolHandler.EMPTY_ARGS;
   private Object [] keys = ProtocolHandler.EMPTY_ARGS;
   public static final int KIND_SINGLE = 0;
   public static final int KIND_PAIR = 1;
   public static final int KIND_NONE = 2;
   private int cursor, limit;
   Codec elementType;
   boolean lazy;

   
   /**
    * Constructor for ListValues.
    */
   public ListValues (
         ProtocolSession session,
         ColumnDescriptor column,
         boolean lazy)
   {
      super (session);
      this.elementType = column.getDataType ();
      this.lazy = lazy;
   }


   @Override
   public int execute (
         InputBuffer stream, 
         ColumnDescriptor column,
         boolean lowered)
      
   throws DriverException
   {
      write (stream);
      
      if (super.data == null)
         return 0;
      
      cursor = 0;
      // limit steers getValue: MAX_VALUE always reads values, while 0 starts the alternation with
      // keys.
      this.limit = this.lazy ? 0 : Integer.MAX_VALUE;
      
      if (0 == super.length)
         return super.length;
      
      if (values.length < super.length)
         values = new Object [super.length];
      
      if (this.lazy && keys.length < super.length)
      {
         keys = new Object [super.length];
         this.limit = 0;
      }
      
      for (int i = 0; i < super.length; i++)
      {
         // decode receives this handler, whose position begins at 4, just past the element count.
         values [i] = elementType.decode (this);
         
         if (this.lazy)
            keys [i] = i;
      }

      return super.length;
   }


   @Override
   public Object getValue ()
   {
      // Lazy trace: cursor 0 <= limit 0 gives values[0]; then 1 > 0 gives keys[0], which is 0;
      // then 1 <= 1 gives values[1], and so on.
      if (this.cursor <= this.limit)
         return values [cursor++];

      return keys [this.limit++];
   }

}
