/*
 * Codec for list and set columns. parseTypes reads the element type out of a type description
 * string through the registry, and appendTo renders a serialized collection from the transport's
 * stream as text. The element codec is given this codec's list flag, which decides the brackets
 * here and, for text elements, the quotes. formatValue returns null when nothing was appended.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.TypeParser;
import com.ellefen.cassandracloud.adapter.cassandra.TypeRegistry;
import com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer;
import com.ellefen.cassandracloud.sql.DriverException;

import java.util.ArrayList;

public class ListType extends Codec
{

   ByteReader reader;
   protected ArrayList<Codec> elements;
   TypeRegistry registry;
   
   
   public ListType (
         TypeRegistry registry,
         ByteReader reader)
   {
      this.registry = registry;
      this.reader = reader;
      this.elements = new ArrayList<Codec> ();
   }
   
   
   @Override
   public int parseTypes (
         String value, 
         int position)
   {
      int k;
      Codec type;
      String tid;
      
      // Each pass consumes one separator character such as '(' or ',', reads the identifier after
      // it, and lets the looked-up codec parse any nested parameters. The loop ends after
      // consuming ')', so the returned position is just past it.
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
         // Copies the list flag onto the element so both the brackets below and a text element's
         // quotes follow it.
         type.setList (isList());
         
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
      InputBuffer stream;
      int count;
      Codec type;
      
      stream = buffer.stream;
      // The collection's byte length; zero or negative means null. Null appends "null" only inside
      // a larger value, so at top level sb stays empty and formatValue returns null.
      count = stream.readInt();

      if (0 < count) 
      {
         type = elements.get (0);
         sb.append (type.isList() ? '[' : '{');
         
         // Element count. Only the first element codec is used; two elements print as [a, b] for a
         // list and {a, b} otherwise.
         int l = stream.readInt();
         for (int i = 0; i < l; i++) 
         {
            type.appendTo (
                  buffer, 
                  sb);
            
            if (i == l - 1)
               sb.append (type.isList() ? ']' : '}');
            else
               sb.append (", ");
         }
         // An empty collection still closes its bracket.
         if (l <= 0)
            sb.append (type.isList() ? ']' : '}');
      }
      else if (sb.length() > 0)
         sb.append ("null");
   }
   
}
