/*
 * Codec for tuple values. parseTypes or addArgument build the ordered list of member codecs.
 * decode reads all members at once into cachedValues and then serves them by 1-based position, and
 * appendTo renders the tuple as a parenthesized list. cachedValues is sized from the member count
 * seen on the first decode and reused after that.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.TypeParser;
import com.ellefen.cassandracloud.adapter.cassandra.TypeRegistry;
import com.ellefen.cassandracloud.sql.DriverException;

import java.util.ArrayList;

public class TupleValue extends Codec
{

   ByteReader reader;
   ArrayList<Codec> elements;
   Object [] cachedValues;
   TypeRegistry registry;
   

   public TupleValue (
         TypeRegistry registry, 
         ByteReader buffer)
   {
      this.registry = registry;
      this.reader = buffer;
      this.elements = new ArrayList<Codec> ();
   }
   
   
   @Override
   public Object decode (
         AbstractTransport buffer,
         int position,
         boolean first) 
         
   throws DriverException
   {
      Codec type;
      int count;
      
      // Only a call with first set reads from the stream. For a three member tuple, decode(buffer,
      // 1, true) reads all three and returns member 0, and decode(buffer, 3, false) returns member
      // 2 from the cache without reading.
      if (first)
      {
         count = elements.size();
         
         if (cachedValues == null)
            cachedValues = new Object [count];

         // With a length of zero or less every member is null.
         if (0 < buffer.stream.readInt())
         {
            // Members are decoded in order, each consuming its own bytes from the stream.
            for (int i = 0; i < count; i++)
            {
               type = elements.get (i);
               cachedValues[i] = type.decode (
                     buffer);
            }
         }
         else
            java.util.Arrays.fill (cachedValues, null);
      }
      
      return cachedValues[position - 1];
   }
   
   
   @Override
   public int parseTypes (
         String value, 
         int position)
   {
      int k;
      Codec type;
      String tid;
         
      // Same loop as in ListType, consuming one separator character per pass and stopping after
      // ')', but no list flag is passed down to members.
      for (char c = value.charAt(position++); 
            c != ')'; 
            c = value.charAt(position++))
      {
         type = null;

         k = TypeParser.skipIdentifier (
               value, 
               position);
         
         tid = value.substring (
               position, k);

         type = registry.lookup (tid);

         position = type.parseTypes (value, k);
         elements.add (type);
      }

      return position;
   }
   
   
   @Override
   public String formatValue (AbstractTransport buffer) throws DriverException
   {
      StringBuilder sb;
      
      sb = new StringBuilder ();
      appendTo (buffer, sb);
      
      return sb.length() == 0 ? null : sb.toString();
   }
   
   
   @Override
   public void appendTo (AbstractTransport buffer, StringBuilder sb)
   {
      Codec type;
      
      // Like list and UDT, a length of zero or less prints as null; otherwise each element
      // follows in parentheses.
      if (0 < buffer.stream.readInt())
      {
         sb.append ('(');

         // Two members print as (a, b).
         for (int i = 0, l = elements.size(); i < l; i++)
         {
            type = elements.get (i);
            type.appendTo (buffer, sb);           
            sb.append (i == l - 1 ? ")" : ", ");
         }
      }
      else if (sb.length() > 0)
         sb.append ("null");
   }
   
   
   /**
    * Appends a member codec, with the same effect on elements as one parseTypes pass.
    */
   @Override
   public void addArgument (Codec value)
   {
      elements.add (value);
   }
   
}
