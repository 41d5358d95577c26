package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.adapter.metadata.BindingSet;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;

import java.util.ArrayList;

/**
 * A batch of table rows for one operation, with optional key values per row.
 */

public class RowBatch {

    static String revision = "$Revision$";

    /**
     * Values for resultType; this class stores the value and never branches on it.
     */
    public static final int INSERT = 1;
    public static final int DELETE = 2;
    public static final int UPDATE = 3;
    public static final int UPSERT = 4;

    public final int resultType;

    public final TableMetadata table;
    public final FieldMetadata[] columns;
    public final BindingSet keyInfo;
    public final FieldMetadata keyColumn;

    /*
     * Column values of each row.
     */
    public final Object[][] rows;

    /*
     * Key values of each row, filled by addKeyedRow.
     */
    public final Object[][] keys;
    /**
     * Ordinal of each sort column, in the same order as sortColumns.
     */
    public final int[] sortIndexes;
    public final FieldMetadata[] sortColumns;

    private ArrayList<RowResult> rowList;
    /**
     * Next free slot in rows and keys; each add method advances it, and adding past rowCount
     * throws ArrayIndexOutOfBoundsException.
     */
    private int rowIndex;
    private int batchIndex;

    public RowBatch(int resultType,
            TableMetadata table,
            FieldMetadata[] columns,
            BindingSet keyInfo,
            FieldMetadata keyColumn,
            int rowCount) {
        this.resultType = resultType;
        this.table = table;
        this.columns = columns;
        this.keyInfo = keyInfo;
        this.keyColumn = keyColumn;
        // Row and key arrays are fixed at rowCount; rowList grows separately through addRow.
        rows = new Object[rowCount][];
        keys = new Object[rowCount][];
        // The table must be non-null and its sort columns are read once here.
        sortColumns = table.getKeyFields();
        sortIndexes = new int[sortColumns.length];
        for (int index = 0; index < sortIndexes.length; ++index) {
            sortIndexes[index] = sortColumns[index].getIndex();
        }
    }

    /**
     * Subdivides a batch that may be arbitrarily large into slices.
     * The last slice may have fewer records. Rows and key rows are copied.
     */
    public RowBatch[] split(int size) {
        int length = rows.length;
        // Ceiling division: 10 rows with size 4 give batches of 4, 4 and 2. A size of zero throws
        // ArithmeticException.
        int batchCount = length / size;
        if (length % size > 0) {
            ++batchCount;
        }
        RowBatch[] batches = new RowBatch[batchCount];
        // This entry is overwritten by the copy made in the loop below, so a one-slice split still
        // returns a new batch.
        if (batchCount == 1) {
            batches[0] = this;
        }
        int remaining = length;
        int offset = 0;
        for (int index = 0; index < batchCount; ++index) {
            int batchLength = (remaining > size)
                    ? size
                    : remaining;
            // rowList and rowIndex are not carried into the slices; row and key references are
            // shared.
            RowBatch batch = new RowBatch(resultType, table, columns, keyInfo, keyColumn, batchLength);
            batch.setBatchIndex(index);
            for (int j = 0; j < batchLength; ++j) {
                batch.rows[j] = rows[offset + j];
                batch.keys[j] = keys[offset + j];
            }
            batches[index] = batch;
            remaining -= batchLength;
            offset += batchLength;
        }
        return batches;
    }

    public void setBatchIndex(int batchIndex) {
        this.batchIndex = batchIndex;
    }

    public int getBatchIndex() {
        return batchIndex;
    }

    public void addRow(RowResult row) {
        if (rowList == null) {
            rowList = new ArrayList<>();
        }
        rowList.add(row);
    }

    public int getRowCount() {
        if (rowList == null) {
            return 0;
        }
        return rowList.size();
    }

    public RowResult getRow(int index) {
        return rowList.get(index);
    }

    /**
     * Adds one row, picking the batch's columns out of the given values.
     */
    public void addRowValues(Object[] values) {
        int length = columns.length;
        Object[] row = new Object[length];
        for (int i = 0; i < length; ++i) {
            row[i] = values[columns[i].getIndex()];
        }
        rows[rowIndex++] = row;
    }

    /**
     * Adds a row together with its key values.
     *
     * @param keyValues values from which the sort columns' keys are taken
     * @param values values from which the batch's columns are taken
     */
    public void addKeyedRow(Object[] keyValues, Object[] values) {
        Object[] rowValues = new Object[columns.length];
        Object[] keyRow = new Object[sortColumns.length];
        for (int i = 0; i < sortColumns.length; ++i) {
            // Sort-key values are read by result index; only keyRow keeps them.
            keyRow[i] = keyValues[sortColumns[i].getPrimaryKeyOrdinal()];
        }
        for (int i = 0; i < columns.length; ++i) {
            rowValues[i] = values[columns[i].getIndex()];
        }
        keys[rowIndex] = keyRow;
        rows[rowIndex++] = rowValues;
    }

    /**
     * Adds a pre-formed row array.
     */
    public void addRawRow(Object[] row) {
        rows[rowIndex++] = row;
    }

    /**
     * Adds a pre-formed row array.
     */
    public void addRowArray(Object[] row) {
        rows[rowIndex++] = row;
    }
}
