/*
 * Codec for user-defined types. parseTypes fills two parallel lists, fieldNames and elements, from
 * a type description. appendTo prints a serialized value as {name: value, ...} using both lists in
 * the same order. formatValue returns null for a top-level null, since nothing is appended then.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.adapter.cassandra.Codec;
import com.ellefen.cassandracloud.adapter.cassandra.ByteReader;
import com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport;
import com.ellefen.cassandracloud.adapter.cassandra.TypeParser;
import com.ellefen.cassandracloud.adapter.cassandra.TypeRegistry;
import com.ellefen.cassandracloud.sql.DriverException;

import java.util.ArrayList;

/**
 * Answers a binary representation of a UDT.
 */
public class UdtValue extends Codec
{
   
   ArrayList<Codec> elements;
   ArrayList<String> fieldNames;
   TypeRegistry registry;
   ByteReader reader;
   
   
   public UdtValue (
         TypeRegistry registry, 
         ByteReader buffer)
   {
      this.registry = registry;
      this.reader = buffer;
      this.elements = new ArrayList<Codec> ();
      this.fieldNames = new ArrayList<String> ();
   }
   
   
   @Override
   public int parseTypes (
         String value, 
         int position)
   {
      int k;
      Codec type;
      String id, tid;
      
      // Skips whatever precedes the first '(' after position; fields start just after it.
      k = value.indexOf ('(', position);
      position = k + 1;
         
      // c starts as '(' so the first field is always parsed; each later pass reads the ',' or ')'
      // that follows a field's type.
      for (char c = '('; 
            c != ')'; 
            c = value.charAt(position++))
      {
         // A field is name:type, so "a:T1,b:T2)" gives names a and b with the codecs looked up for
         // T1 and T2.
         k = value.indexOf (':', position);
         id = value.substring (position, k);
         
         fieldNames.add (id);
         position = k + 1;         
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
   public void appendTo (AbstractTransport buffer, StringBuilder builder)
   {
      int size;
      Codec type;
      
      // The UDT's byte length; with two fields the output is {a: x, b: y}.
      if (0 < buffer.stream.readInt())
      {
         builder.append ('{');
         
         size = fieldNames.size();
         
         // fieldNames and elements share indexes, since parseTypes adds one entry to each per
         // field.
         for (int i = 0; i < size; i++)
         {
            builder.append (fieldNames.get(i)).append (": ");
            type = elements.get (i);
            type.appendTo (buffer, builder);
            builder.append (i == size - 1 ? "}" : ", ");
         }
      }
      else if (builder.length() > 0)
         builder.append ("null");
   }
   
}
