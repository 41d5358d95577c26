package com.ellefen.cassandracloud.sql.navigator;

import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.NodeSpec;
import com.ellefen.cassandracloud.sql.SortInfo;

import java.util.Map;

/**
 * A cursor over the rows of a query node: rows are added, then read back with next() and
 * getRow(); the set operations combine it with another cursor. The constructor leaves the
 * cursor before its first row without calling reset(), which subclasses override.
 */
public abstract class BaseCursor {

    /**
     * One shared empty array; with no elements, there is nothing in it to change.
     */
    static final Object[][] EMPTY = new Object[0][];

    final NodeSpec node;
    /** Rows by themselves, for a cursor that looks rows up; null when it does not. */
    Map<Object, Object> rowMap;
    /** The rows a reader will get. */
    int rowCount;
    /** The largest row size seen, from NodeSpec.rowSize. */
    int maxRowSize;
    /** compare() uses the hidden columns after the visible ones when set, else the visible. */
    boolean compareExtraColumns;
    /**
     * Visible columns are 0 to baseColumnCount-1 of a row; the hidden ones follow them.
     */
    final int baseColumnCount;
    final int extraColumnCount;
    /** The position of the current row, -1 before the first. */
    int itsRow = -1;

    protected BaseCursor(EngineSession session, NodeSpec node) {
        this.node = node;
        this.baseColumnCount = node.visibleColumnCount;
        // node.columns must be at least visibleColumnCount long, or this count is negative.
        this.extraColumnCount = node.columns.length - node.visibleColumnCount;
    }

    public abstract void insertRow(Object[] row);

    public abstract void addRow(Object[] row);

    public abstract boolean isMaterialized();

    public abstract int currentRowSize();

    public abstract void union(EngineSession session, BaseCursor other);

    public abstract void unionAll(EngineSession session, BaseCursor other);

    public abstract void except(EngineSession session, BaseCursor other);

    public abstract void exceptAll(EngineSession session, BaseCursor other);

    public abstract void intersect(EngineSession session, BaseCursor other);

    public abstract void intersectAll(EngineSession session, BaseCursor other);

    public abstract Object[] getRow();

    /** Makes the rows ready to read and returns their count. */
    abstract int materialize();

    public abstract boolean hasMoreRows();

    public abstract boolean next();

    public abstract void close();

    public abstract int compare(Object row1, Object row2);

    public abstract void beginRows(EngineSession session);

    public abstract void endRows(EngineSession session);

    public abstract void setSortInfo(EngineSession session, SortInfo sortInfo);

    public abstract void setOperation(int operation, int type);

    /** Goes back to before the first row. */
    public void reset() {
        // Only the position goes back; the rows and rowCount stay.
        itsRow = -1;
    }

    public int getRowCount() {
        return rowCount;
    }
}
