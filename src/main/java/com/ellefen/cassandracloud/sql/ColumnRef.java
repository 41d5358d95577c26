package com.ellefen.cassandracloud.sql;

/**
 * Column references as written in SQL text.
 */
public class ColumnRef
{
    /**
     * A column name with its optional table qualifier, and the text it was written as.
     */
    public static class Name
    {
        public final String table;

        public final String name;

        public final String text;

        public Name(String table, String name, String text)
        {
            this.table = table;
            this.name  = name;
            // The fields are final, so a Name cannot change once built.
            this.text  = text;
        }
    }
}
