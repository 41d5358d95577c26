package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.ColumnDescriptor;
import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.CassandraErrorFactory;
import com.ellefen.cassandracloud.adapter.cassandra.ProtocolHandler;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandrautil.ProtocolSession;

/**
 * Answers a cached array of paired values in binary format.
 * 
 * Either the key column or the value column can be null, but
 * not both.
 */
public class PairedValues extends BufferedValue
{

   Object [] keys = ProtocolHandler.EMPTY_ARGS;
   Object [] values = ProtocolHandler.EMPTY_ARGS;
   Codec keyType, valueType;
   int keyCursor, valueCursor;
   

   public PairedValues (
         ProtocolSession session,
         ColumnDescriptor keyColumn, 
         ColumnDescriptor valueColumn)
   {
      super (session);
      
      if (null != keyColumn)
         this.keyType = keyColumn.getDataType ();
      
      if (null != valueColumn)
         this.valueType = valueColumn.getDataType ();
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

      valueCursor = keyCursor = 0;
      
      if (0 == super.length)
         return super.length;

      // Map entries are read in key, value order, so the skipped half must still be stepped over.
      if (null != this.keyType)
      {
         // step 1
         if (keys.length < super.length)
            keys = new Object [super.length];
         
         if (null != this.valueType)
         {
            // step 2 - PairedValues(SCALAR, SCALAR)
            if (values.length < super.length)
                values = new Object [super.length];
            
            for (int i = 0; i < super.length; i++)
            {
               keys[i] = keyType.decode (this);
               values[i] = valueType.decode (this);
            }
         }
         else // valueType == NULL
         {
            // With no value column, valueCursor at MAX_VALUE keeps getValue on the keys array.
            this.valueCursor = Integer.MAX_VALUE;
            
            // step 2 - PairedValues(SCALAR, null)
            for (int i = 0; i < super.length; i++)
            {
               keys[i] = keyType.decode (this);
               skipValue (this);
            }
         }
      }
      else // keyType == NULL
      {
         // With no key column, keyCursor at MAX_VALUE sends getValue to the values array.
         this.keyCursor = Integer.MAX_VALUE;   // cursor 'keys' is not used
         
         if (values.length < super.length)
            values = new Object [super.length];
         
         // Step 2 - PairedValues(null, SCALAR)
         for (int i = 0; i < super.length; i++)
         {
            skipValue (this);          
            values[i] = valueType.decode (this);
         }
      }

      return super.length;
   }


   @Override
   public Object getValue ()
   {
      if (this.keyCursor <= this.valueCursor)
         return keys [keyCursor++];

      return values [this.valueCursor++];
   }


   /**
    * Looks up the object paired with {@code value}.
    * 
    * @param value     key object to look up
    * @return          the paired object, or null if none matches
    */
   @Override
   public Object convert (Object value)
   {
      // Linear search through every entry, comparing with the key type's equality; this needs
      // keyType set.
      for (int i = 0; i < super.length; i++)
      {
         if (keyType.valuesEqual (value, keys[i]))
            return values[i];
      }

      return null;
   }


   private final void skipValue (ProtocolHandler context) throws DriverException
   {
      int available, length;
      
      available = super.data.length;
      
      // Checks that the buffer holds bytes past the position before the length prefix is read.
      if (available < super.position + 4)
         throw CassandraErrorFactory.createProtocolError();
      
      length = (super.data[super.position++] & 0xFF) << 24 |
            (super.data[super.position++] & 0xFF) << 16 |
            (super.data[super.position++] & 0xFF) << 8 |
             (super.data[super.position++] & 0xFF);
      
      // A negative length means a null entry, which has no bytes.
      if (length > 0)
         super.position += length;
      
      if (available < super.position)
         throw CassandraErrorFactory.createProtocolError();
   }

}
