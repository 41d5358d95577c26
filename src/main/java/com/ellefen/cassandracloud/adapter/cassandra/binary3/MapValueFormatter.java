/*
 * Renders a map column as text such as {k1: v1, k2: v2}. parseTypes reads the key and value type
 * names of a type description into formatters from the registry, and appendTo reads a
 * length-prefixed map from the stream and formats each entry's key and value with the first and
 * second of those formatters.
 */
package com.ellefen.cassandracloud.adapter.cassandra.binary3;

import com.ellefen.cassandracloud.sql.DriverException;

import java.util.ArrayList;

public class MapValueFormatter extends com.ellefen.cassandracloud.adapter.cassandra.Codec {
   com.ellefen.cassandracloud.adapter.cassandra.ByteReader context;

   ArrayList<com.ellefen.cassandracloud.adapter.cassandra.Codec> elementFormatters;
   com.ellefen.cassandracloud.adapter.cassandra.TypeRegistry typeRegistry;

   public MapValueFormatter(com.ellefen.cassandracloud.adapter.cassandra.TypeRegistry registry,com.ellefen.cassandracloud.adapter.cassandra.ByteReader reader) {
      this.typeRegistry = registry;
      this.context = reader;
      this.elementFormatters = new ArrayList<com.ellefen.cassandracloud.adapter.cassandra.Codec>();
   }

   /**
    * Consumes the character at index, then for each identifier looks up its codec, lets that codec
    * parse nested parameters and reads the separator, stopping after ')'. Returns the index just
    * past it. The first codec found is used for keys and the second for values.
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
    * Gives null instead of an empty string when nothing was written, as happens for a null or
    * zero-length map at top level.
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
    * Reads the byte length, then the entry count, then key and value alternately for each entry. A
    * null map appends the word null only when out already holds text, so a nested null prints null
    * while a top-level one leaves out empty. A count of 0 prints {}.
    */
   @Override
   public void appendTo(com.ellefen.cassandracloud.adapter.cassandra.AbstractTransport channel,StringBuilder out) {
      com.ellefen.cassandracloud.adapter.cassandra.network.InputBuffer st = channel.stream;
      int sz = st.readInt();
      if (0 >= sz) {
         // Exit if the map was null or had no bytes.
         if (out.length() > 0) {
            out.append("null");
         }
         return;
      }
      com.ellefen.cassandracloud.adapter.cassandra.Codec keyFormatter = this.elementFormatters.get(0);
      com.ellefen.cassandracloud.adapter.cassandra.Codec valueFormatter = this.elementFormatters.get(1);
      out.append('{');
      int proceed = st.readInt();
      for (int i = 0;i < proceed;i++) {
         keyFormatter.appendTo(channel,out);
         out.append(": ");
         valueFormatter.appendTo(channel,out);
         // The closing brace takes the place of the separator after the last entry: two entries
         // give {k1: v1, k2: v2}.
         out.append(i == proceed-1 ? "}" : ", ");
      }
      if (proceed <= 0) {
         out.append('}');
      }
   }
}
