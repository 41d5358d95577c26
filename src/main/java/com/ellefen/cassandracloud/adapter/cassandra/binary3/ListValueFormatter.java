/*
 * Renders a list column as text such as [e1, e2]. parseTypes reads the element type names of a
 * type description into formatters from the registry, and appendTo reads a length-prefixed
 * collection from the stream and formats every element with the first of those formatters.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.sql.DriverException;

import java.util.ArrayList;

public class ListValueFormatter extends com.ellefen.cassandracloud.adapter.cassandra.Codec {
   com.ellefen.cassandracloud.adapter.cassandra.ByteReader context;

   ArrayList<com.ellefen.cassandracloud.adapter.cassandra.Codec> elementFormatters;
   com.ellefen.cassandracloud.adapter.cassandra.TypeRegistry typeRegistry;

   public ListValueFormatter(com.ellefen.cassandracloud.adapter.cassandra.TypeRegistry registry,com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader) {
      this.typeRegistry = registry;
      this.context = reader;
      this.elementFormatters = new ArrayList<com.ellefen.cassandracloud.adapter.cassandra.Codec>();
   }

   /**
    * Consumes the character at index, then repeatedly takes the identifier that follows, looks up
    * its codec, lets that codec parse any nested parameters and reads the next separator, stopping
    * after a ')'. Returns the index just past that ')'. Each codec found takes on this formatter's
    * isList setting.
    */
   @Override
   public int parseTypes(String typeDesc,int index) {
      com.ellefen.cassandracloud.adapter.cassandra.Codec formatter = null;
      char ltr = typeDesc.charAt(index++);
      while (ltr != ')') {
         int end = com.ellefen.cassandracloud.adapter.cassandra.TypeParser.skipIdentifier(typeDesc,index);
         String typeName = typeDesc.substring(index,end);
         formatter = this.typeRegistry.lookup(typeName);
         index = formatter.parseTypes(typeDesc,end);
         formatter.setList(isList());
         this.elementFormatters.add(formatter);
         ltr = typeDesc.charAt(index++);
      }
      return index;
   }

   /**
    * Returns null rather than an empty string when appendTo wrote nothing, which is what a null or
    * zero-length list at top level produces.
    */
   @Override
   public String formatValue(com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport channel) throws DriverException {
      StringBuilder result = new StringBuilder();
      appendTo(channel,result);
      String value;
      if (result.length() == 0) {
         value = null;
      }
      else {
         value = result.toString();
      }
      return value;
   }

   /**
    * Reads the byte length, then the element count, then each element in turn. The null marker is
    * appended only when out already holds text, so a null list nested inside a larger value prints
    * null while a top-level one leaves out empty. A count of 0 prints [].
    */
   @Override
   public void appendTo(com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport channel,StringBuilder out) {
      com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer st = channel.stream;
      int sz = st.readInt();
      if (0 >= sz) {
         // Exit if the list was null or had no bytes.
         if (out.length() > 0) {
            out.append("null");
         }
         return;
      }
      // all elements share the first element formatter
      com.ellefen.cassandracloud.adapter.cassandra.Codec elementFormatter = this.elementFormatters.get(0);
      out.append('[');
      int proceed = st.readInt();
      for (int i = 0;i < proceed;i++) {
         elementFormatter.appendTo(channel,out);
         // The closing bracket takes the place of the separator after the last element, so three
         // elements give [e1, e2, e3].
         out.append(i == proceed-1 ? "]" : ", ");
      }
      if (proceed <= 0) {
         out.append(']');
      }
   }
}
