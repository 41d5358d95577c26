/*
 * Models a table whose rows come either from a query node (source) or from an expression (owner),
 * and stores them in session storage on demand. Construction fixes the type code and, for
 * query-backed tables, the indexing mode. prepareColumns then takes the column list from the
 * owner's types or from the source, and prepareIndex builds the primary key and the active index.
 * materialize runs the source or the owner inside a pushed context frame and then sets done.
 * Together with the referenced flag kept on the owner or the source, done decides whether refresh
 * and later calls run it again. Reads go through an IndexNavigator over the stored rows.
 */
package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.lib.ArrayUtil;
import com.ellefen.cassandracloud.sql.lib.ValueArray;
import com.ellefen.cassandracloud.sql.navigator.IndexNavigator;
import com.ellefen.cassandracloud.sql.navigator.NavigationResult;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.persist.Persister;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * Table whose rows are produced by a query or by an expression.
 */
public class DerivedTable extends TableReference
{
    public static final DerivedTable[] EMPTY = new DerivedTable[0];

    QueryNode source;

    Expression owner;

    boolean materialized;

    private boolean ordered;

    String name;

    TableOptions options;

    int flags;

    boolean virtual = false;

    private boolean done = false;

    /**
     * Accepts only the type codes 2, 8, 9, 11, 12 and 13. Any other code raises error 201 after
     * the superclass has already been built.
     */
    public DerivedTable(Database database, Names.ObjectName id, int type)
    {
        super(database, id, type);

        switch (type)
        {
            case 2:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
                break;

            default:
                throw ErrorCheck.create(201,
                    "Table");
        }
    }

    /**
     * Builds a table over given column values. The column count is the size of rowData, and colMap
     * becomes the primary key columns.
     */
    public DerivedTable(Database database, Names.ObjectName id, int type, DataType[] colTypes,
        ValueArray rowData, int[] colMap)
    {
        this(database, id, type);

        columnTypes = colTypes;
        super.columnList = rowData;
        columnCount = rowData.size();

        createPrimaryKey(null, colMap, true);
    }

    /**
     * Query- or expression-backed form, limited to type codes 2 and 8. The cascade code picks the
     * index mode: 26 sets ordered, 57 sets ordered and marks the source materialized, 54 sets
     * materialized and marks a non-null source, and 55 only marks the source dependent. Any other
     * value leaves both flags false.
     */
    public DerivedTable(Database database, Names.ObjectName id, int type,
        QueryNode source, Expression owner, int cascade, int savedCardinality)
    {
        super(database, id, type);

        switch (type)
        {
            case 2:
            case 8:
                break;

            default:
                throw ErrorCheck.create(201,
                    "Table");
        }

        this.source = source;
        this.owner  = owner;
        // savedCardinality is kept unchanged as the flags value.
        this.flags  = savedCardinality;

        switch (cascade)
        {
            case 26:
                ordered = true;
                break;

            case 55:
                source.markDependent();
                break;

            case 54:
                if (source != null)
                {
                    source.markMaterialized();
                }

                materialized = true;
                break;

            case 57:
                source.markMaterialized();
                ordered = true;
                break;
        }

        // Links the expression back to this table so it refers to the table it fills.
        if (owner != null)
        {
            owner.table = this;
        }
    }
    
    public void resetDone()
    {
        done = false;
    }

    /**
     * For a plain view, compiles a fresh table from the stored name with a new compiler that
     * shares the session compiler's context. It prepares the new table's source for this session
     * and gives it this table's columns, storage, persistence and options. Any other table is
     * returned as is.
     */
    public DerivedTable withSnapshot(EngineSession connection)
    {
        DerivedTable table = this;

        if (isPlainView())
        {
            StatementCompiler compilation = new StatementCompiler(connection,
                new Tokenizer(connection.database),
                ((StatementCompiler) connection.compiler).context);

            compilation.reset(name);
            compilation.advance();

            table               = compilation.compileTable(super.tableId, 23);
            table.source.prepare(connection);
            table.columnList = super.columnList;
            table.columnCount   = super.columnList.size();
            table.storage       = storage;
            table.persistence   = persistence;
            table.options       = options;

            table.finishSetup();
        }

        return table;
    }

    @Override
    public int getTableKind()
    {
        return 0;
    }

    @Override
    public boolean isDerived()
    {
        return true;
    }

    @Override
    public boolean isTemporary()
    {
        return true;
    }

    @Override
    public boolean isUpdatable()
    {
        // Options can only veto. Without a veto the answer comes from the source, and a table with
        // no source is never updatable. isInsertable follows the same rule.
        if (options == null || !options.blockUpdate)
        {
            return source == null ? false : source.isUpdatable();
        }

        return false;
    }

    @Override
    public boolean isInsertable()
    {
        if (options == null || !options.blockInsert)
        {
            return source == null ? false : source.isInsertable();
        }

        return false;
    }

    @Override
    public int[] getColumnMap()
    {
        return source != null ? source.getColumnMap() : columnMap;
    }

    @Override
    public boolean isUpdateBlocked()
    {
        if (options != null)
        {
            return options.blockUpdate;
        }

        return false;
    }

    @Override
    public boolean isInsertBlocked()
    {
        if (options != null)
        {
            return options.blockInsert;
        }

        return false;
    }

    @Override
    public boolean isDeleteBlocked()
    {
        if (options != null)
        {
            return options.blockDelete;
        }

        return false;
    }

    @Override
    public TableReference getBaseTable()
    {
        return source == null ? this : source.getBaseTable();
    }
    
    @Override
    public int[] getSourceColumnMap()
    {
        return source == null ? null : source.getColumnMap();
    }

    @Override
    public QueryNode getSource()
    {
        return source;
    }

    @Override
    public Expression getExpression()
    {
        return owner;
    }

    /**
     * Runs once, because a table that already has columns keeps them. Expression columns get
     * generated names from the owner's types. When a source exists its column list is taken last,
     * so it replaces any columns set by the owner.
     */
    @Override
    public void prepareColumns()
    {
        if (columnCount > 0)
        {
            return;
        }

        if (owner != null && columnCount == 0)
        {
            TableUtil.addColumns(this, owner.types);
            prepareIndex();
        }

        if (source != null)
        {
            super.columnList = source.getColumnList();
            columnCount = source.getColumnCount();            
            prepareIndex();
        }
    }
    
    /**
     * Renames each column to the mapped name and sets its id. The mapped list must match the
     * column count exactly, or error 5593 is raised. Each entry is cast to a column mapping.
     */
    public void applyColumns(Names.ObjectName[] mapped)
    {
        prepareColumns();

        if (mapped != null)
        {
            if (mapped.length != super.columnList.size())
            {
                throw ErrorCheck.create(5593);
            }

            for (int i = 0; i < columnCount; i++)
            {
                super.columnList.setKey(i,
                        ((Names.ColumnMapping) mapped[i]).name);

                ((ColumnValue) super.columnList.get(i)).setId(mapped[i]);
            }
        }
    }
    
    /**
     * With materialized, the primary key covers every column (a width of 3 gives {0, 1, 2}) and is
     * the active index. With ordered only, the key gets null columns and a separate all-column
     * index becomes active. With neither flag, only a key without columns is made. An existing key
     * is left in place.
     */
    private final void prepareIndex()
    {
        int[] cols = null;
        
        if (materialized || ordered)
        {
            cols    = new int[getRowWidth()];
            
            ArrayUtil.fillSequence(cols);
        }

        int[] keyCols = materialized ? cols : null;

        if (keyColumns == null)
        {
            createPrimaryKey(null, keyCols, false);
        }
        
        if (materialized)
        {
            activeIndex = getPrimaryIndex();
        }
        else if (ordered)
        {
            activeIndex = createIndex(null, cols);
        }
    }
    
    /**
     * The referenced flag lives on the owner and the source, not on this table, so other users of
     * the same node see it.
     */
    final void markReferenced()
    {
        if (owner != null)
        {
            owner.referenced = true;
        }

        if (source != null)
        {
            source.referenced = true;
        }
    }

    /**
     * When both the owner and the source exist, the owner's flag wins.
     */
    final boolean isReferenced()
    {
        if (owner != null)
        {
            return owner.referenced;
        }
        else if (source != null)
        {
            return source.referenced;
        }

        return false;
    }
    
    final boolean hasRows(EngineSession connection)
    {
        return openNavigator(connection).hasNext(connection);
    }
    
    final void linkToGroup()
    {
        this.source = options.getSource();
    }

    /**
     * Skips work only when the table is already filled and no longer referenced; a referenced
     * table is filled again on each call.
     */
    @Override
    public void materialize(EngineSession connection)
    {
        if (done && !isReferenced())
        {
            return;
        }

        // Every path pops this frame and sets done in the finally block, including the early
        // return for a table with neither owner nor source. A failed fill is therefore also
        // counted as done.
        connection.contextStack.push();

        try
        {
            if (owner != null)
            {
                Persister persister = connection.persistManager.getPersister(this);

                owner.fill(connection, persister);
            }
            else
            {
                if (source == null)
                {
                    return;
                }

                Result result = source.execute(connection, 0);

                try
                {
                    // Materialized results are read fully before insertion, and the navigator is
                    // closed even when insertion fails.
                    if (materialized)
                    {
                        result.getNavigator().readAll(connection);
                    }

                    insertResult(connection, connection.persistManager.getPersister(this), result);
                }
                finally
                {
                    result.getNavigator().close();
                }
            }
        }
        finally
        {
            connection.contextStack.pop();
            done = true;
        }
    }

    /**
     * Unreferenced tables keep their current rows; for referenced ones, materialize always runs.
     */
    @Override
    public void refresh(EngineSession connection)
    {
        if (isReferenced())
        {
            materialize(connection);
        }
    }

    /**
     * True only for a virtual table over a query specification that has no DISTINCT, no grouping
     * and no aggregation.
     */
    public boolean isPlainView()
    {
        if (virtual && source instanceof QuerySpec)
        {
            QuerySpec tableSource = (QuerySpec) source;

            if (tableSource.isDistinct || tableSource.isGrouped || tableSource.isAggregated)
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns one row from this table as a single dimension array.
     * 
     */
    public Object[] getRow(EngineSession connection)
    {
        // A second row raises error 3201. With no row, an array of row width filled with nulls is
        // returned, so an empty table reads as a row of nulls.
        NavigationResult result = findRows(connection);

        if (result.hasNext())
        {
            Row returnRow = result.next();

            if (result.hasNext())
            {
                throw ErrorCheck.create(3201);
            }

            return returnRow.getData();
        }

        return new Object[getRowWidth()];
    }

    /**
     * Returns the first value from this table row, if any.
     * 
     */
    public Object getFirstValue(EngineSession connection)
    {
        // With no rows this yields null from the all-null array.
        return getRow(connection)[0];
    }

    /**
     * Each call opens a new navigator; hasRows uses one only to test for a first row.
     */
    public RowNavigator openNavigator(EngineSession connection)
    {
        return new IndexNavigator(connection, this);
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
