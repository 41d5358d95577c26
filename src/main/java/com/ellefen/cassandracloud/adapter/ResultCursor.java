package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.adapter.metadata.BindingSet;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.sql.DriverException;

import java.util.ArrayList;

/**
 * The root class of all classes responsible for reading the output of a
 * data source query statement.
 */

public abstract class ResultCursor {

    static String revision = "$Revision$";

    /**
     * Marker returned by lookups that find no position; RowDescriptor.keyIndex holds it when no
     * key column applies.
     */
    public static final int NO_INDEX = -1;

    protected final Listener connection;

    /*
        Properties of the query's result row against its source table.
    */
    public final RowDescriptor descriptor;

    /**
     * Set by subclasses once the data source has no more rows; isDone only reports it.
     */
    protected boolean done;	//	Fetching is complete

    /**
     * Main constructor.
     *
     * @param connection connection entry the cursor reads through
     * @param descriptor layout of columns being read
     */
    protected ResultCursor(Listener connection,
            RowDescriptor descriptor) {
        this.connection = connection;
        this.descriptor = descriptor;
    }

    public abstract void open()
            throws DriverException;

    /**
     * Reads from the data source into the batch object.
     *
     * @exception DriverException data source access or data conversion error
     */
    public abstract void fetch(RowBatch batch)
            throws DriverException;

    /**
     * Reads up to <code>count</code> records into the given list.
     *
     * @param count fetch size
     * @param rows list to hold the returned rows
     *
     * @exception DriverException data source access error
     */
    public abstract int fetchInto(int count,
            ArrayList<RowResult> rows)
            throws DriverException;

    /**
     * Number of rows the cursor has produced or holds, as each subclass defines it.
     */
    public abstract int getRowCount();

    /**
     * Returns the name of the cursor.
     *
     * @return the name of the cursor, or null
     */
    public String getCursorName() {
        return null;
    }

    /**
     * Returns the end-of-results indication for the cursor.
     *
     * @return true if fetching is complete
     */
    public boolean isDone() {
        return done;
    }

    /**
     * No parameters by default; cursors that bind values override this.
     */
    public Object[] getParameterValues() {
        return null;
    }

    /**
     * Holds meta data about the columns and table being fetched.
     */
    public static class RowDescriptor {

        public final TableMetadata tableInfo;

        public final FieldMetadata[] columns;

        public final BindingSet keyGroup;
        public final FieldMetadata keyColumn;

        /*
                Position of the first key column in the results for type 3, else NO_INDEX.
        */
        public final int keyIndex;

        public final int type;
        public final int mode;

        public final boolean ascending;

        public final int position;

        /**
         * Derives keyIndex from type and columns, so columns must be non-null and fully set before
         * construction.
         */
        public RowDescriptor(TableMetadata tableInfo,
                FieldMetadata[] columns,
                BindingSet keyGroup,
                FieldMetadata keyColumn,
                int type,
                int mode,
                boolean ascending,
                int position) {
            this.tableInfo = tableInfo;
            this.columns = columns;
            this.keyGroup = keyGroup;
            this.keyColumn = keyColumn;
            this.type = type;
            this.mode = mode;
            this.ascending = ascending;
            this.position = position;
            int keyIndex = NO_INDEX;
            // Only type 3 looks for a key column; every other type keeps NO_INDEX. For columns [a,
            // b(key), c(key)] keyIndex is 1, the first key found.
            if (type == RowBatch.UPDATE) {
                for (int index = 0; index < columns.length; ++index) {
                    if (columns[index].isPrimaryKey()) {
                        keyIndex = index;
                        break;
                    }
                }
            }
            this.keyIndex = keyIndex;
        }
    }
}
