/*
 * Holds a table's column list, its typed column array, its index array and its row store, and
 * gives default answers (updatable, not derived, no source, no blocked changes) that table kinds
 * built on it can override. Columns are added one by one, and finishColumns then builds the type
 * array from them. The index array keeps the primary index at slot 0, created with no key columns
 * on first need if no key was declared. Each instance takes a number from a class-wide counter,
 * and row reads go straight to the row store inherited from TableSpec.
 */
package com.ellefen.cassandracloud.sql;

import java.util.Arrays;
import java.util.logging.Logger;

import com.ellefen.cassandracloud.sql.index.Index;
import com.ellefen.cassandracloud.sql.lib.DebugTracer;
import com.ellefen.cassandracloud.sql.lib.ValueArray;
import com.ellefen.cassandracloud.sql.navigator.NavigationResult;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.persist.Persister;
import com.ellefen.cassandracloud.sql.persist.RowStore;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * A table of the engine: its columns, its indexes (the first is the primary key) and its row
 * store. Type 1 is a system table, 2 a derived table, 4 an adapter table, 8 a view and 9 a table
 * of expression rows.
 */
public class TableReference extends Table
{
    /**
     * Last id handed out; it is shared by every instance and only advanced under the class lock in
     * the constructor.
     */
    private static int lastId;

    public final Database database;

    final int type;

    final int id;

    DataType[] columnTypes;

    ValueArray columnList = new ValueArray();

    int columnCount;

    int[] columnMap;

    Object storage;

    Object persistence;

    Object constraints;

    public Index activeIndex;

    boolean external;

    Index[] indexes = new Index[0];

    final TableOptions definition = new TableOptions();

    static final DebugTracer tracer = new DebugTracer(Logger.getLogger("com.ellefen.cassandracloud.sql"));

    public TableReference(Database database, Names.ObjectName id, int type)
    {
        this.database = database;
        this.tableId = id;
        this.type    = type;

        // The lock keeps two tables built on different threads from taking the same id; the first
        // table built gets 1.
        synchronized (TableReference.class)
        {
            this.id = ++lastId;
        }
    }

    public Names.ObjectName getName()
    {
        return tableId;
    }

    public Names.ObjectName getTableInfo()
    {
        return tableId;
    }

    public int getId()
    {
        return id;
    }

    public int getTableKind()
    {
        return type;
    }

    @Override
    public int getTableType()
    {
        return type;
    }

    public TableOptions getDefinition()
    {
        return definition;
    }

    public boolean isIndexTable()
    {
        return external;
    }

    public int getRowWidth()
    {
        return columnCount;
    }

    public ColumnValue getColumn(int i)
    {
        return (ColumnValue) columnList.get(i);
    }

    public ColumnValue getValue(int i)
    {
        return getColumn(i);
    }

    /** The position of the named column, or -1. */
    public int findColumn(String name)
    {
        for (int i = 0; i < columnCount; i++)
        {
            if (getColumn(i).getName().equals(name))
            {
                return i;
            }
        }

        return -1;
    }

    public void addColumn(ColumnValue column)
    {
        // Only columnCount is kept in step with the list here; columnTypes stays as it was, so
        // finishColumns must run before the types are read, which appendColumn does at once.
        columnList.add(column.getName(), column);

        columnCount = columnList.size();
    }

    public void appendColumn(ColumnValue column)
    {
        addColumn(column);
        finishColumns();
    }

    public void finishColumns()
    {
        columnCount = columnList.size();
        // Rebuilt from scratch on each call, so the type array always matches the column list in
        // size and order.
        columnTypes = new DataType[columnCount];

        for (int i = 0; i < columnCount; i++)
        {
            columnTypes[i] = getColumn(i).getType();
        }
    }

    public void createPrimaryKey(String name, int[] columns, boolean unique)
    {
        // A null column list gives an empty key, the form getPrimaryIndex uses when no key was
        // declared; a later call replaces slot 0 and leaves the other indexes in place.
        keyColumns = columns == null ? new int[0] : columns;

        Index primary = new Index(name, keyColumns);

        if (indexes.length == 0)
        {
            indexes = new Index[] { primary };
        }
        else
        {
            indexes[0] = primary;
        }
    }

    public Index getPrimaryIndex()
    {
        // Creates a primary index with no key columns on first call, so slot 0 is filled before
        // any caller reads the array.
        if (indexes.length == 0)
        {
            createPrimaryKey(null, null, false);
        }

        return indexes[0];
    }

    public Index createIndex(String name, int[] columns)
    {
        // Called first so the new index lands at slot 1 or later and never takes the primary's
        // place.
        getPrimaryIndex();

        Index index = new Index(name, columns);

        // The array grows by one for each index: with a primary and two others, the array grows to
        // four and the new index goes to slot 3.
        indexes = Arrays.copyOf(indexes, indexes.length + 1);
        indexes[indexes.length - 1] = index;

        return index;
    }

    /**
     * Adds an index with the columns of the given one.
     */
    public void addIndex(EngineSession session, Index index, int position, int flags)
    {
        createIndex(index.getName(), index.getColumns());
    }

    public void addConstraint(Names.ObjectName name, int[] columns, boolean unique)
    {
        // This field holds only the last constraint added, while each one also stays in the index
        // array.
        constraints = createIndex(name.getName(), columns);
    }

    public Index getIndex(int i)
    {
        return indexes[i];
    }

    public int getIndexCount()
    {
        return indexes.length;
    }

    public void finishSetup()
    {
        // Makes sure the primary index exists once setup ends, even for a table with no declared
        // key.
        getPrimaryIndex();
    }

    public RowStore getRowStore(EngineSession session)
    {
        return rowStore;
    }

    public NavigationResult findRows(EngineSession session)
    {
        // Lists every row in the store; the session plays no part in choosing them.
        return new NavigationResult(rowStore.rows);
    }

    /**
     * Inserts the rows of a query result, each cut or padded to the width of this table.
     */
    public void insertResult(EngineSession session, Persister persister, Result result)
    {
        RowNavigator navigator = result.getNavigator();

        // Rewinds first so every row of the result is read, even if the navigator was moved
        // before.
        navigator.beforeFirst();

        while (navigator.next())
        {
            // Arrays.copyOf drops extra values and pads with null: a 5-value row into a 3-column
            // table keeps the first three, and a 2-value row gets a null third value.
            persister.insert(Arrays.copyOf(navigator.getCurrent(), getRowWidth()));
        }
    }

    public boolean isDerived()
    {
        return false;
    }

    public boolean isTemporary()
    {
        return false;
    }

    public boolean isUpdatable()
    {
        return true;
    }

    public boolean isInsertable()
    {
        return true;
    }

    public int[] getColumnMap()
    {
        return columnMap;
    }

    public boolean isUpdateBlocked()
    {
        return false;
    }

    public boolean isInsertBlocked()
    {
        return false;
    }

    public boolean isDeleteBlocked()
    {
        return false;
    }

    public TableReference getBaseTable()
    {
        return this;
    }

    public int[] getSourceColumnMap()
    {
        return null;
    }

    public QueryNode getSource()
    {
        return null;
    }

    public Expression getExpression()
    {
        return null;
    }

    public void prepareColumns()
    {
    }

    public void materialize(EngineSession session)
    {
    }

    public void refresh(EngineSession session)
    {
    }
}
