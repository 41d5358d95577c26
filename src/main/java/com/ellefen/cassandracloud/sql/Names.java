package com.ellefen.cassandracloud.sql;

/**
 * Identifier objects: the names of tables, columns and schemas.
 */
public class Names
{
    /**
     * A name, with the schema and the parent object (the table of a column) it belongs to.
     */
    public static class ColumnId
    {
        public String name;

        public ColumnId schema;

        public ColumnId parent;

        public ColumnId(String name, ColumnId schema, ColumnId parent)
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
            return parent == null ? (schema == null ? name : schema.name + '.' + name)
                : parent + "." + name;
        }
    }

    /**
     * A column name given in a derived table's column list.
     */
    public static class ColumnMapping extends ColumnId
    {
        public ColumnMapping(String name)
        {
            super(name, null, null);
        }
    }

    /**
     * The generated name of the column at this position: C1, C2 and so on.
     */
    public static ColumnId forIndex(int index)
    {
        return new ColumnId("C" + (index + 1), null, null);
    }

    /**
     * The column name col as a column of the table.
     */
    public ColumnId qualify(ColumnId table, ColumnId col)
    {
        return new ColumnId(col.name, table.schema, table);
    }
}
