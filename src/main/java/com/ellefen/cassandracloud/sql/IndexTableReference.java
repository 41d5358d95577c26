/*
 * Connects an SQL table to adapter table metadata and sends its data changes as row batches to the
 * session's listener for that metadata. applyRows chooses among the update, delete, single-row and
 * batch paths. Each path builds a RowBatch, runs it through the listener and then reads the
 * batch's remaining rows as per-row failures carrying a message, an SQL state and an error code.
 * The insert field list puts the key fields first. scan and seekRow work in the other direction:
 * they find rows in the local row store by primary index and refresh them.
 */
package com.ellefen.cassandracloud.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ellefen.cassandracloud.adapter.RowResult;
import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.RowBatch;
import com.ellefen.cassandracloud.adapter.RowBuffer;
import com.ellefen.cassandracloud.adapter.metadata.BindingSet;
import com.ellefen.cassandracloud.adapter.metadata.DbObject;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.adapter.metadata.NativeField;
import com.ellefen.cassandracloud.adapter.metadata.MetadataPackage;
import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.adapter.query.QueryExpression;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.index.IndexFinder;
import com.ellefen.cassandracloud.sql.navigator.NavigationResult;
import com.ellefen.cassandracloud.sql.navigator.RowCursor;
import com.ellefen.cassandracloud.sql.navigator.RowSetNavigator;
import com.ellefen.cassandracloud.sql.navigator.RowSource;

/**
 * Table reference backed by an adapter table; changes are written through the adapter.
 */
public class IndexTableReference extends TableReference
{
    public TableMetadata tableMeta;
    
    long maxRow;

    /**
     * Marks the table external and looks up its metadata in the catalog by the same id;
     * setTableMeta can replace it later.
     */
    public IndexTableReference(Database database, Names.ObjectName id, int type)
    {
        super(database, id, type);
        external = true;
        tableMeta = database.catalog.findTable(id);
    }

    /**
     * Builds a new reference with the given type and the same columns. The name of index 0 is
     * reused for the recreated primary key, so the loop copies only indexes 1 and up. The
     * constraints object and persistence are shared by assignment.
     */
    final IndexTableReference copy(EngineSession connection, int type)
    {
        IndexTableReference copy = new IndexTableReference(database, super.tableId, type);

        for (int i = 0; i < columnCount; i++)
        {
            copy.addColumn(getColumn(i));
        }

        copy.createPrimaryKey(getIndex(0).getName(), keyColumns,
            true);
        copy.constraints = constraints;

        for (int i = 1; i < getIndexCount(); i++)
        {
            copy.addIndex(connection, getIndex(i), -1, 0);
        }

        copy.persistence = persistence;

        return copy;
    }

    public void setTableMeta(TableMetadata tableMeta)
    {
        this.tableMeta = tableMeta;
    }
    
    /**
     * Sends one row as a one-row batch. When the listener reports one row done, the batch's
     * returned values are written back into row at the positions in sortIndexes, so values
     * produced on the adapter side reach the caller. Otherwise the batch must hold exactly one
     * failure, and that failure is thrown.
     */
    final void applyUpdate(EngineSession connection, Object[] row,
        BindingSet bindings, boolean[] selection) throws DriverException
    {
        FieldMetadata[] fields = selectColumns(selection);

        RowBatch batch = new RowBatch(1,
            tableMeta, fields, bindings, null, 1);

        batch.addRowValues(row);

        if (connection.getListener(tableMeta).execute(
            batch) == 1)
        {
            int[] selected = batch.sortIndexes;
            Object[] modRow = batch.rows[0];

            for (int i = 0; i < selected.length; ++i)
            {
                row[selected[i]] = modRow[i];
            }

            if (tracer.isEnabled()) {}
        }
        else
        {
            ErrorCheck.verify(batch.getRowCount() == 1);

            RowResult error = batch.getRow(0);
            throw new DriverException(null, error.getMessage(),
                error.getSqlState(), error.getErrorCode());
        }
    }

    /**
     * Sends all rows in one batch and returns one slot per input row, null where the row
     * succeeded. Both passes rewind the cursor, so the cursor order must match the batch order.
     */
    final DriverException[] applyBatch(EngineSession connection, RowCursor rows,
        BindingSet bindings, boolean[] selection, RowCursor modified) throws DriverException
    {
        FieldMetadata[] fields = selectColumns(selection);
        int rowCount = rows.size();

        DriverException[] errors = new DriverException[rowCount];

        RowBatch batch = new RowBatch(1,
            tableMeta, fields, bindings, null, rowCount);

        rows.beforeFirst();

        while (rows.next())
        {
            Object[] row = (Object[]) rows.getCurrent();

            batch.addRowValues(row);
        }

        connection.getListener(tableMeta).execute(batch);

        rows.beforeFirst();

        int rowIndex = 0;

        while (rows.next())
        {
            Object[] modRow    = batch.rows[rowIndex];
            Object[] sqlRow    = (Object[]) rows.getCurrent();

            Object[] saveRow = null;

            if (modified != null)
            {
                saveRow = new Object[keyColumns.length];
            }

            boolean keyReturned = false;

            // Because selectColumns puts the key fields first, returned slot j is key column
            // keyColumns[j]. Only non-null returned values overwrite the SQL row. When modified is
            // given, each row adds a key-width array with nulls where nothing came back.
            for (int j = 0; j < keyColumns.length; j++)
            {
                int k = keyColumns[j];

                if (modRow[j] != null)
                {
                    sqlRow[k] = modRow[j];

                    if (saveRow != null)
                    {
                        saveRow[j] = modRow[j];
                    }

                    keyReturned = true;
                }
            }

            if (saveRow != null)
            {
                modified.add(saveRow);
            }

            if (keyReturned && tracer.isEnabled()) {}

            rowIndex++;
        }

        // After execution, the batch rows counted here are the failures. Each failure's row index
        // places its exception in the matching slot.
        int countErrors = batch.getRowCount();

        for (int i = 0; i < countErrors; i++)
        {
            RowResult error = batch.getRow(i);
            errors[error.getRowIndex()] = 
                new DriverException(null, error.getMessage(),
                error.getSqlState(), error.getErrorCode());
        }

        return errors;
    }
    
    /**
     * Builds the field list with every key column first, in keyColumns order, followed by the
     * selected non-key columns in column order. The size counts the selected columns plus the
     * unselected keys, so a selected key is counted once. For example, keys {0} and selection
     * {false, true, true} give fields 0, 1 and 2. The binary search relies on keyColumns being in
     * ascending order.
     */
    private final FieldMetadata[] selectColumns(boolean[] selection)
    {
        int count = 0;
        for (int i = count; i < selection.length; i++)
        {
            if (selection[i])
            {
                count++;
            }
        }

        // count key columns that are not selected
        for (int i = 0; i < keyColumns.length; i++)
        {
            if (!selection[keyColumns[i]])
            {
                count++;
            }
        }

        FieldMetadata[] fields = new FieldMetadata[count];
        
        int j = 0;
        for (j = 0; j < keyColumns.length; j++)
        {
            fields[j] = tableMeta.getField(keyColumns[j]);
        }

        for (int i = 0; i < selection.length; i++)
        {
            if (selection[i])
            {
                FieldMetadata field = tableMeta.getField(i);

                if (Arrays.binarySearch(keyColumns, field.getIndex()) < 0)
                {
                    fields[j++] = tableMeta.getField(i);
                }
            }
        }

        return fields;
    }

    /**
     * Deletes by key: each row's key field values are read from the row data at the field indexes.
     * The deleted count comes from the listener, but any failure row makes the call throw the
     * first failure instead of returning the count.
     */
    final int deleteRows(EngineSession connection, RowSource rowSource)
    {
        int rowCount = rowSource.size();
        Listener listener       = connection.getListener(tableMeta);
        FieldMetadata[] fields  = tableMeta.getKeyFields();
        RowBatch        batch   = new RowBatch(2, tableMeta, fields, null, null, rowCount);
        
        rowSource.beforeFirst();
        
        while (rowSource.next())
        {
            Row row = rowSource.getCurrentRow();
            Object[] values = new Object[fields.length];
            
            for (int i = 0; i < fields.length; ++i)
            {
                values[i] = row.data[fields[i].getIndex()];
            }

            batch.addRawRow(values);
        }

        int deletedCount = listener.execute(batch);

        if (deletedCount > 0)
        {
            tracer.isEnabled();
        }

        if (batch.getRowCount() > 0)
        {
            RowResult error = batch.getRow(0);
            throw new DriverException(null, error.getMessage(),
                error.getSqlState(), error.getErrorCode());
        }
        
        return deletedCount;
    }

    /**
     * Each row is sent as its table key, read from the row data, paired with the row's current
     * values. The fields are the keys followed by the changed columns. As with deletes, any
     * failure row makes the call throw the first failure.
     */
    final int updateRowsWhere(EngineSession connection, RowSource rowSource, RowCursor contents,
        int[] selection)
    {
        int rowCount = rowSource.size();
        Listener listener       = connection.getListener(tableMeta);
        FieldMetadata[] fields  = mergeColumns(selection);
        RowBatch        batch   = new RowBatch(3, tableMeta, fields, null, null, rowCount);

        FieldMetadata[] keyFields  = tableMeta.getKeyFields();
        Object[]        tableKey   = new Object[keyFields.length];
        
        rowSource.beforeFirst();
        while (rowSource.next())
        {
            Row row = rowSource.getCurrentRow();
            Object[] key = rowSource.getCurrentValues();
            
            for (int i = 0; i < keyFields.length; ++i)
            {
                tableKey[i] = row.data[keyFields[i].getIndex()];
            }
            
            batch.addKeyedRow(tableKey, key);
        }

        int modifiedCount = listener.execute(batch);

        if (modifiedCount > 0)
        {
            tracer.isEnabled();
        }
        
        if (batch.getRowCount() > 0)
        {
            RowResult error = batch.getRow(0);
            throw new DriverException(null, error.getMessage(),
                error.getSqlState(), error.getErrorCode());
        }

        return modifiedCount;
   }

    /**
     * Puts the keys first, then each selected column not yet in the list, so a selected key or a
     * repeated index is added only once. For example, key field 0 and selection {2, 0, 2} give
     * fields 0 and 2.
     */
    private final FieldMetadata[] mergeColumns(int[] selection)
    {
        List fields = new ArrayList(tableMeta.getFieldCount());

        fields.addAll(Arrays.asList(tableMeta.getKeyFields()));

        for (int i = 0; i < selection.length; ++i)
        {
            FieldMetadata field = tableMeta.getField(selection[i]);
            
            if (!fields.contains(field))
                fields.add(field);
        }
        
        return (FieldMetadata[]) fields.toArray(new FieldMetadata[fields.size()]);
    }

    /**
     * Checks the native field behind each column and throws error 5558 for the first one that is
     * not updatable. The reported name joins package, owner table and column with dots and leaves
     * out null or empty parts. Package app, table orders and column total give app.orders.total;
     * with no owner, only total.
     */
    public void checkUpdatable(int[] columns)
    {
        for (int i : columns)
        {
            NativeField colmd = tableMeta.getField(i).getColumn();

            if (!colmd.isUpdateable())
            {
                String name = "";
                DbObject owner = colmd.getOwner();
                if (owner != null)
                {
                    MetadataPackage pkg = owner.getParentPackage();
                    if (pkg != null)
                    {
                        String scheme = pkg.getName();
                        if (scheme != null && scheme.length() > 0)
                        {
                            name += scheme;
                            name += '.';
                        }
                    }
                    String table = owner.getName();
                    if (table != null && table.length() > 0)
                    {
                        name += table;
                        name += '.';
                    }
                }
                String column = colmd.getName();
                if (column != null && column.length() > 0)
                {
                    name += column;
                }

                throw ErrorCheck.createForObject(5558,
                    name);
            }
        }
    }

    /**
     * Reads rows from the adapter and refreshes the matching rows of the row store.
     */
    public void scan(EngineSession connection, QueryExpression qExpr, long maxRows)
    {
        // The single row array is refilled for each adapter row and used as the primary index
        // search key. Adapter rows with no matching stored row are ignored, and only the first
        // match is refreshed.
        RowBuffer result = connection.getListener(tableMeta).query(tableMeta, qExpr,
            maxRows);

        Object[] row = new Object[result.getColumnCount()];

        IndexFinder finder = getPrimaryIndex();
        
        while (result.next())
        {
            for (int i = 0; i < row.length; ++i)
            {
                row[i] = result.getValue(i);
            }

            NavigationResult rowLocator = finder.find(connection, rowStore, row);

            if (rowLocator.hasNext())
            {
                rowStore.refreshRow(connection, rowLocator.next());
            }
        }

        result.close();
    }
    
    /**
     * Refreshes the first stored row that the primary index matches to data; when nothing matches,
     * the call does nothing.
     */
    final void seekRow(EngineSession connection, Object[] data) throws DriverException
    {
        IndexFinder finder = getPrimaryIndex();
        
        NavigationResult rowLocator = finder.find(connection, rowStore, data);

        if (rowLocator.hasNext())
        {
            Row row = rowLocator.next();
            
            rowStore.refreshRow(connection, row);
        }
    }
    
    /**
     * Writes the rows of a data change statement: INSERT of one row or of a batch (the first
     * failed row fails the statement), UPDATE or DELETE. A loaded cache of the table turns stale.
     */
    final int applyRows(EngineSession connection, RowSetNavigator rows)
    {
        if (cache != null)
        {
            cache.markStale();
        }

        rows.beforeFirst();

        // The order of checks matters. The empty case returns before the kind is read, kinds 1102
        // and 1103 take the update and delete paths whatever their size, and only after that does
        // a single row use applyUpdate. The next() call in that test moves the cursor onto the one
        // row that getCurrent reads.
        if (rows.size() == 0)
        {
            return 0;
        }
        else if (rows.kind == 1102)
        {
            checkUpdatable(rows.columns);
            return updateRowsWhere(connection, rows, null, rows.columns);
        }
        else if (rows.kind == 1103)
        {
            return deleteRows(connection, rows);
        }
        else if (rows.size() == 1 && rows.next())
        {
            applyUpdate(connection, rows.getCurrent(), null, rows.selection);
            return 1;
        }

        // The whole batch has run before any exception is thrown. With no failure, every row is
        // counted.
        for (DriverException e : applyBatch(connection, rows, null, rows.selection, null))
        {
            if (e != null)
            {
                throw e;
            }
        }

        return rows.size();
    }

    /**
     * Keeps the largest row id seen; a smaller or equal id leaves it unchanged.
     */
    final void noteMaxRow(long rowId)
    {
        if (rowId > maxRow)
        {
            maxRow = rowId;
        }
    }
}
