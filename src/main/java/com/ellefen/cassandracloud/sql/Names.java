package com.ellefen.cassandracloud.sql;

/**
 * Identifier objects: the names of tables, columns and schemas.
 */
public class Names
{
    /**
     * A name, with the schema and the parent object (the table of a column) it belongs to.
     */
    public static class ObjectName
    {
        public String name;

        public ObjectName schema;

        public ObjectName parent;

        public ObjectName(String name, ObjectName schema, ObjectName parent)
        {
            this.name   = name;
            this.schema = schema;
            this.parent = parent;
        }

        public String getName()
        {
            return name;
        }

        @Override
        public String toString()
        {
            // A column prints through its parent, so the schema comes from the table. For column C
            // of table T in schema S this gives "S.T.C".
            return parent == null ? (schema == null ? name : schema.name + '.' + name)
                : parent + "." + name;
        }
    }

    /**
     * A column name given in a derived table's column list.
     */
    public static class ColumnMapping extends ObjectName
    {
        public ColumnMapping(String name)
        {
            super(name, null, null);
        }
    }

    /**
     * The generated name of the column at this position: C1, C2 and so on.
     */
    public static ObjectName forIndex(int index)
    {
        // The index is zero-based: index 0 gives "C1".
        return new ObjectName("C" + (index + 1), null, null);
    }

    /**
     * The column name col as a column of the table.
     */
    public ObjectName qualify(ObjectName table, ObjectName col)
    {
        // The column takes the table's schema and has the table as its parent, so toString prints
        // the full path.
        return new ObjectName(col.name, table.schema, table);
    }
}
