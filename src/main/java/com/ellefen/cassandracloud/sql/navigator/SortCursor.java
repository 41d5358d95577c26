/*
 * Sorts the rows fed to a query node, optionally dropping duplicates and keeping only the first
 * skip-plus-fetch rows, and spills them to a temporary file when a row or memory limit is crossed.
 * Rows are binary-inserted into a 16-slot block, and each full block is pushed as a sorted run
 * onto a stack, where runs of similar size are merged pairwise. flushBlocks collapses every run
 * into one sorted block, and spillBlocks merges that block with any earlier spill file into a new
 * file. next() then merges the in-memory block with the spill file row by row, after skipping the
 * leading rows. except and intersect reuse that sorted output through a private copy that takes
 * over the spill file.
 */
package com.ellefen.cassandracloud.sql.navigator;

import com.ellefen.cassandracloud.sql.NodeSpec;
import com.ellefen.cassandracloud.sql.SortSpec;
import com.ellefen.cassandracloud.sql.CompiledStatement;
import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.SortInfo;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.types.DataType;
import com.ellefen.cassandracloud.sql.typesUtil.DateComparator;
import com.ellefen.cassandracloud.sql.typesUtil.ColumnComparator;
import com.ellefen.cassandracloud.sql.typesUtil.BinaryComparator;
import com.ellefen.cassandracloud.sql.typesUtil.StringComparator;
import com.ellefen.cassandracloud.sql.typesUtil.DecimalComparator;
import com.ellefen.cassandracloud.sql.typesUtil.IntegerComparator;
import com.ellefen.cassandracloud.sql.typesUtil.ShortComparator;
import com.ellefen.cassandracloud.sql.typesUtil.ByteComparator;
import com.ellefen.cassandracloud.sql.typesUtil.DoubleComparator;
import com.ellefen.cassandracloud.sql.typesUtil.BooleanComparator;
import com.ellefen.cassandracloud.sql.typesUtil.ObjectComparator;
import com.ellefen.cassandracloud.sql.typesUtil.TimeComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.Stack;

public class SortCursor extends BaseCursor {

    /**
     * Rows per insertion block; when a block reaches this count, insertRow hands it to mergeStacks
     * before inserting the next row.
     */
    private static final int INITIAL_BLOCK_CAPACITY = 16;
    /**
     * Index of the last slot; insertRow shifts rows up to this slot when it makes room.
     */
    private static final int BLOCK_MAX_INDEX = INITIAL_BLOCK_CAPACITY - 1;

    static final int STATE_INIT = 0;
    static final int STATE_READ = 1;
    static final int STATE_SPILL = 2;
    static final int STATE_DONE = 3;

    /**
     * primaryBlock and mOverflow are the two reusable insertion arrays: the primary block fills
     * first and is pushed as a run, then rows go to the overflow block until mergeStacks merges it
     * away.
     */
    private final Object[][] primaryBlock;
    /**
     * The array rows are currently inserted into; after flushBlocks it holds the whole merged
     * sorted result that next() reads.
     */
    private Object[][] block;
    private final Object[][] mOverflow;
    private int blockCount;
    /**
     * Sorted runs waiting to be merged; mergeStacks merges a new run into the top run while the
     * top is not much larger.
     */
    private Stack<Object[][]> blockStack;
    /**
     * Set by insertRow when removeDuplicates is on and the row matched an existing row on every
     * compared column; addRow then skips its accounting.
     */
    private boolean duplicateFound;
    /**
     * True when no spill rows remain to be read.
     */
    private boolean spillExhausted;
    private int rowLimit;
    private File spillFile;
    private long memoryLimit;
    /**
     * Sum of rowSize over the rows counted in memory; it is reset to zero after each spill.
     */
    private long memoryUsed;
    /**
     * Rows held in the current block and all stacked runs together; mergeBlocks lowers it by the
     * rows it drops.
     */
    private int rowsInMemory;
    /**
     * Number of leading columns compareAllColumns examines to decide that two rows are duplicates.
     */
    private int compareColumnCount; 
    /**
     * Rows in the current spill file.
     */
    private int rowsWritten;
    /**
     * Read position in block during next(); -1 means reading has not started, so the next call
     * finalizes storage, opens the spill file and skips.
     */
    private int blockPos;
    /**
     * Look-ahead row read from the spill file but not yet returned.
     */
    private Object[] spillRow;
    private BufferedInputStream spillIn;
    private Object[] currentRow;
    private final File tempDir;
    private final int columnCount;
    private final int mSkip;
    private final int mFetchCount;
    /**
     * Skip plus fetch, capped at Integer.MAX_VALUE: the most rows kept in memory, written to a
     * spill file or counted by next().
     */
    private final int mTotalRows;
    /**
     * One comparator per column, indexed by column number rather than key position; each one also
     * writes and reads its column in the spill file.
     */
    private final ColumnComparator[] mKeyComps; 
  
    /**
     * keyColumns, keyDescending and keyNullsLast are parallel arrays indexed by key position, and
     * the first keyCount entries are used.
     */
    private int[] keyColumns; 
    private boolean[] keyDescending; 
    private boolean[] keyNullsLast; 
    private int keyCount; 

    private boolean removeDuplicates; 
    /**
     * Calls to next() so far, skipped rows included, so the mTotalRows limit covers skip plus
     * fetch.
     */
    private int rowsReturned; 

    /**
     * When true, the first next() discards mSkip rows; the private copy never sets it, so copies
     * used by the set operations return rows from the start.
     */
    public boolean skipOnOpen;
    
    public SortCursor(EngineSession session, NodeSpec nodespec, int[] limits) {
        super(session, nodespec);
        this.skipOnOpen = true;
        this.tempDir = new File(session.context.settings.getTempDirectory());
        this.removeDuplicates = nodespec.distinct || nodespec.deduplicate;
        // limits holds the skip count first and the fetch count second; no more than skip plus
        // fetch rows are ever kept.
        mSkip = limits[0];
        mFetchCount = limits[1]; 
        // The sum is taken as a long so a large fetch plus skip cannot wrap negative; for example,
        // fetch Integer.MAX_VALUE with skip 5 yields Integer.MAX_VALUE.
        mTotalRows = (int) Math.min((long) mFetchCount + mSkip, Integer.MAX_VALUE); 
        this.keyCount = ((SortSpec)nodespec).sortInfo.getKeyCount();
        // With no keys of its own, the cursor sorts by the statement root's sort info, then by
        // every remaining visible column as a tie breaker.
        if (0 == this.keyCount) {
            SortInfo si = session.activeStatement.statement.rootNode.sortInfo; 
            if (null != si && 0 < si.size) {
                int from = nodespec.visibleColumnCount;
                int to = si.size;
                // Sized for the root's keys plus every visible column, although only the first to
                // entries are used; for example, 4 visible columns and root keys [2] give keys
                // [2,0,1,3], and the tie breakers keep false flags, which means ascending with
                // nulls first.
                this.keyColumns = new int[from + to];
                this.keyDescending = new boolean[from + to];
                this.keyNullsLast = new boolean[from + to];
                boolean[] sortedCol = new boolean[from];
                for (int idx = 0; idx < to; idx++) {
                    // A root key at or beyond the visible column count still becomes a key, but it
                    // cannot be marked in sortedCol.
                    if (si.columns[idx] < from)
                        sortedCol[si.columns[idx]] = true;
                    this.keyColumns[idx] = si.columns[idx];
                    this.keyDescending[idx] = si.descending[idx];
                    this.keyNullsLast[idx] = si.nullsLast[idx];
                }
                // remaining columns act as tie breakers in column order
                for (int idx = 0; idx < from; idx++) {
                    if (!sortedCol[idx])
                        this.keyColumns[to++] = idx;
                }
                this.keyCount = to; 
            } else {
                // With no sort info anywhere, every visible column becomes a key in column order,
                // ascending, with nulls first.
                this.keyCount =  nodespec.visibleColumnCount;
                this.keyDescending = new boolean[this.keyCount];
                // Both flags share one all-false array; nothing here writes to either.
                this.keyNullsLast = this.keyDescending; 
                this.keyColumns = new int[this.keyCount];
                for(int idx = 0; idx < this.keyCount; idx++) {
                    this.keyColumns[idx] = idx;
                }
            }
        } else {
            // The node's own arrays are assigned by reference.
            this.keyDescending = ((SortSpec)nodespec).sortInfo.descending;
            this.keyNullsLast = ((SortSpec)nodespec).sortInfo.nullsLast;
            this.keyColumns = ((SortSpec)nodespec).sortInfo.columns;
        }
        this.primaryBlock = new Object[INITIAL_BLOCK_CAPACITY][];
        this.mOverflow = new Object[INITIAL_BLOCK_CAPACITY][];
        block = this.primaryBlock;
        this.columnCount = nodespec.columns.length;
        this.compareColumnCount = nodespec.visibleColumnCount;
        // Comparators are made for every column, not only the keys, because the spill file writes
        // whole rows.
        this.mKeyComps = new ColumnComparator[this.columnCount];
        for(int idx = 0; idx < this.columnCount; idx++) {
            DataType column = nodespec.columns[idx].getType();
            // The comparator is chosen from the column's JDBC type code; any code not listed, and
            // any column with no type, compares as a default-typed string.
            if (null != column) {
                switch (column.typeCode) {
                case Types.TINYINT : 
                    this.mKeyComps[idx] = new ByteComparator();
                    break;
                case Types.LONGVARBINARY:
                case 61:
                    this.mKeyComps[idx] = new BinaryComparator();  
                    break;
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    this.mKeyComps[idx] = new StringComparator(column);
                    break;
                case Types.DECIMAL:
                    this.mKeyComps[idx] = new DecimalComparator();  
                    break;
                case Types.INTEGER:
                    this.mKeyComps[idx] = new IntegerComparator();
                    break;
                case Types.SMALLINT:
                    this.mKeyComps[idx] = new ShortComparator();
                    break;
                case Types.REAL:
                case Types.DOUBLE:
                    this.mKeyComps[idx] = new DoubleComparator();  
                    break;
                case Types.BOOLEAN:
                    this.mKeyComps[idx] = new BooleanComparator();  
                    break;
                case 25:
                    this.mKeyComps[idx] = new ObjectComparator();  
                    break;
                case Types.DATE:
                case Types.TIMESTAMP:
                    this.mKeyComps[idx] = new DateComparator();  
                    break;
                case Types.TIME:
                    this.mKeyComps[idx] = new TimeComparator();  
                    break;
                default:
                    this.mKeyComps[idx] = new StringComparator(DataType.DEFAULT);  
                    break;
                }
            }
            else {
                this.mKeyComps[idx] = new StringComparator(DataType.DEFAULT);  
            }
        }
        this.memoryLimit = session.getSortMemoryLimit(); 
        // A zero limit or an in-memory-only node sets the limit to Integer.MAX_VALUE, so memory
        // never triggers a spill; rowLimit does the same for the row count.
        if ((this.memoryLimit == 0) || nodespec.inMemoryOnly) 
            this.memoryLimit = Integer.MAX_VALUE; 
        this.rowLimit = (nodespec.inMemoryOnly ? Integer.MAX_VALUE : session.getSortRowLimit()); 
        // No spill file exists yet, so there is nothing to read back, and blockPos -1 marks
        // reading as not started.
        this.spillExhausted = true;
        this.blockPos = -1; 
    }
    
    /**
     * Read-only copy over the same block and spill file, used by except and intersect to walk the
     * old rows while the original refills from empty.
     */
    private SortCursor(EngineSession session, SortCursor cursor) {
        super(session, cursor.node);
        this.spillFile = cursor.spillFile;
        // If a spill file exists, the copy reads it from its start.
        this.spillExhausted = (null == this.spillFile);
        this.tempDir = cursor.tempDir;
        this.block = cursor.block;
        this.blockCount = cursor.blockCount;
        this.columnCount = cursor.columnCount;
        this.mFetchCount = cursor.mFetchCount;
        this.mTotalRows = cursor.mTotalRows;
        this.mSkip = cursor.mSkip;
        this.primaryBlock = null;  
        this.mOverflow = null;  
        this.mKeyComps = cursor.mKeyComps;
        // The copy opens the spill file on its first next().
        this.blockPos = -1;
    }

    /**
     * Places the row in the current block by binary search on the sort keys, which keeps the block
     * sorted. For example, with keys [10,20,30] and row 25, mid 1 (20) moves from to 2, then mid 2
     * (30) moves to to 1, so midPoint is 2 and the block becomes [10,20,25,30].
     */
    @Override
    public void insertRow(Object[] row)
    {
        // Cleared first so that addRow sees only this call's outcome.
        this.duplicateFound = false;
        // Rows added after a flush: the flushed rows become one run on the stack, and insertion
        // starts again in the primary block.
        if (this.block != this.primaryBlock && this.block != this.mOverflow) {
            if (null == blockStack)
                blockStack = new Stack<Object[][]>();
            if (0 != this.blockCount)
                blockStack.push(java.util.Arrays.copyOf(this.block, this.blockCount));
            block = this.primaryBlock;
            this.blockCount = 0;
        }
        // A full block is pushed or merged before the insert, so live rows occupy at most slots 0
        // to 14 and the shift below stays inside the array.
        if (INITIAL_BLOCK_CAPACITY == this.blockCount)
            mergeStacks();
        if (null != super.rowMap) 
            super.rowMap.put(row, row);
        if (0 != this.blockCount) {
            int midPoint = 0;
            int from = 0;
            int to = this.blockCount - 1;
            while (to >= from) {
                midPoint = (from + to) / 2;
                int compare = compareKeysFrom(row, this.block[midPoint], 0);
                // The row sorts before the probe, so the search continues in the lower half.
                if (0 > compare) {
                    to = midPoint - 1;
                    continue;
                }
                // The row sorts after the probe; midPoint is advanced so that, if the search ends
                // here, the row goes right after the probe.
                if (0 < compare) {
                    from = midPoint + 1;
                    midPoint++;
                    continue;
                }
                // Equal keys without duplicate removal: the search stops and the row is inserted
                // at the probe's slot, ahead of the equal row.
                if (!this.removeDuplicates)
                    break; 
                // With equal keys, all compared columns decide, and an exact match is discarded
                // and flagged.
                compare = compareAllColumns(row, this.block[midPoint]);
                if (0 == compare) {
                    this.duplicateFound = true;
                    return;
                }
                if (0 > compare) {
                    to = midPoint - 1;
                    continue;
                }
                from = midPoint + 1;
                midPoint++;
            }
            // Rows from the insertion point up move by one; inserting at the end moves nothing.
            if (0 < this.blockCount - midPoint)
                System.arraycopy(this.block, midPoint, this.block, midPoint+1, BLOCK_MAX_INDEX - midPoint);
            this.block[midPoint] = row;
            this.blockCount++;
            // Only the first mTotalRows rows in sort order are kept, so the last row is cut off;
            // for example, with mTotalRows 3, a fourth row leaves three rows and clears slot 3.
            if (this.mTotalRows < this.blockCount) {
                this.rowsInMemory = this.blockCount = this.mTotalRows;
                this.block[this.blockCount] = null;
            }
        } else 
            this.block[this.blockCount++] = row;
    }

    /**
     * Inserts the row, then counts it toward the memory and row limits, and spills every in-memory
     * row to disk once either limit is crossed. rowCount becomes the rows held minus the skip,
     * clamped to 0..mFetchCount; for example, skip 5, fetch 10 and 12 rows in memory with none
     * spilled give 7.
     */
    @Override
    public void addRow(Object[] row) {
        insertRow(row);
        if (!this.duplicateFound) {
            this.currentRow = row;
            int rowsAdded = currentRowSize();
            this.memoryUsed += rowsAdded;
            this.rowsInMemory++;
            if (this.rowsInMemory >= this.rowLimit ||
                this.memoryUsed > this.memoryLimit)
                spillBlocks();
        }
        this.rowCount = this.rowsInMemory + this.rowsWritten - this.mSkip;

        if (this.rowCount < 0) 
            this.rowCount = 0;
        else if (this.rowCount > this.mFetchCount)
            this.rowCount = this.mFetchCount;
    }

    @Override
    public boolean isMaterialized() {
        return true;
    }

    /**
     * Size of the row last added or returned, measured through rowSize.
     */
    @Override
    public int currentRowSize() { return rowSize(this.currentRow); }

    /**
     * Removes from this cursor's rows those matched by acl's rows, comparing sort keys only, so
     * both sides must come in the same key order. The current rows move to a private copy, this
     * cursor is emptied, and the copy's rows are added back unless an acl row with equal keys
     * cancels them one for one; for example, rows [1,1,2] against acl [1] leave [1,2].
     */
    @Override
    public void except(EngineSession session, BaseCursor acl) {
        Object[] row = null;
        if (null == this.spillFile)
            flushBlocks();
        else
            spillBlocks();
        SortCursor temp = new SortCursor(session, this);
        // Detaching from the spill data makes the refill start empty, so the reads below come only
        // from the copy.
        this.spillExhausted = true; 
        this.spillIn = null;
        // The spill file now belongs to the copy, which deletes it when closed.
        this.spillFile = null;
        this.rowsWritten = 0;
        block = this.primaryBlock; 
        blockCount = 0; 
        memoryUsed = 0; 
        rowsInMemory = 0;
        boolean rcflag = temp.next();
        // If acl is empty, the loop after this block keeps every row.
        if (acl.next()) {
            while(rcflag) {
                row = temp.getRow();
                int compare = compareKeysFrom(row, acl.getRow(), 0);
                if (0 == compare) { 
                    rcflag = temp.next();
                    if (!acl.next()) break;
                }
                else if (0 > compare) { 
                    addRow(row); 
                    rcflag = temp.next();
                }
                else if (!acl.next()) 
                    break;
            }
        }
        while(rcflag) {
            row = temp.getRow();
            addRow(row); 
            rcflag = temp.next();
        }
        // Closing the copy deletes the old spill file.
        temp.close();
    }

    /**
     * Calls except, so rows are cancelled in the same one-for-one way.
     */
    @Override
    public void exceptAll(EngineSession session, BaseCursor acl) {
        except(session, acl); 
    }
    
    @Override
    public Object[] getRow() {
        return currentRow;
    }

    /**
     * Brings all rows into their final form, either one merged block or the spill file when one
     * already exists, and returns the clamped row count.
     */
    @Override
    final int materialize() {
        if (null == spillFile)
            flushBlocks();
        else
            spillBlocks();
        return rowCount;
    }

    @Override
    public boolean hasMoreRows() {
        // True while a spill look-ahead row, unread spill data or unread block rows remain; before
        // reading starts, blockPos -1 counts as position 0.
        return ((null != spillRow) || !spillExhausted ||
                ((blockPos == -1 ? 0 : blockPos) < blockCount));
    }

    /**
     * Keeps only rows whose sort keys match a row of rcl, pairing them one for one in a merge
     * walk, so both sides must share the key order. The current rows move to a private copy as in
     * except, and matched rows are added back; for example, rows [1,1,2] with rcl [1,2] keep
     * [1,2].
     */
    @Override
    public void intersect(EngineSession session, BaseCursor rcl) {
        Object[] row = null;
        if (null == spillFile)
            flushBlocks();
        else
            spillBlocks();
        SortCursor temp = new SortCursor(session, this);
        this.spillExhausted = true; 
        this.spillIn = null;
        // The spill file now belongs to the copy, which deletes it when closed.
        this.spillFile = null;
        this.rowsWritten = 0;
        block = this.primaryBlock; 
        blockCount = 0; 
        memoryUsed = 0; 
        rowsInMemory = 0;
        boolean lcflag = temp.next();
        boolean rcflag = rcl.next();
        // The loop stops when either side runs out, and unmatched rows left on either side are
        // dropped.
        while (lcflag & rcflag) {
            row = temp.getRow();
            int compare = compareKeysFrom(row, rcl.getRow(), 0);
            if (0 == compare) {
                addRow(row); 
                lcflag = temp.next();
                rcflag = rcl.next();
            }
            else if (0 > compare) {
                lcflag = temp.next();
            }
            else
                rcflag = rcl.next();
        }
        temp.close();
    }

    @Override
    public void intersectAll(EngineSession session, BaseCursor acl) {
        intersect(session, acl); 
    }
    
    /**
     * Returns rows in sort order, one per call, by merging the in-memory block with the spill
     * file, until mTotalRows calls have been made. The first call finalizes storage and opens the
     * spill file.
     */
    @Override
    public boolean next() {
        // Rows discarded by the skip count here too, so after a skip at most mFetchCount rows
        // reach the caller.
        if (rowsReturned == mTotalRows)
            return false; 
        if (-1 == blockPos) {
            blockPos = 0;
            flushBlocks();
            if (null != spillFile) {
                // With duplicate removal, the block is merged into the spill file once more so
                // that duplicates across the two are dropped before reading.
                if (removeDuplicates)
                    spillBlocks();
                try {
                    spillIn = new BufferedInputStream(new FileInputStream(spillFile));
                }
                catch (IOException ex) {
                    throw ErrorCheck.create(466, ex);
                }
            }
            // The skip calls next() recursively; blockPos is already 0, so those calls go straight
            // to reading.
            if (skipOnOpen) {
                for (int skipped = 0; skipped < mSkip; skipped++) {
                    if (!next())
                        return false;
                }
            }
        }
        currentRow = null;
        // The look-ahead is refilled only when it was consumed and the file has not reached its
        // end marker.
        if (null == spillRow && !spillExhausted)
            spillRow = readRow(spillIn);
        Object[] blockRow;
        if (blockPos >= blockCount)
            blockRow = null;
        else
            blockRow = this.block[blockPos];
        // merge the in-memory rows with the rows read back from the spill file
        if (null != blockRow && null != spillRow) {
            // Ties go to the block row, and the spill row waits for the next call.
            int compare = compareKeysFrom(blockRow, spillRow, 0);
            if (0 < compare) {
                currentRow = spillRow;
                spillRow = readRow(spillIn);
            }
            else {
                currentRow = blockRow;
                blockPos++;
            }
        }
        else if (null != blockRow) {
            currentRow = blockRow;
            blockPos++;
        }
        else if (null != spillRow) {
            currentRow = spillRow;
            spillRow = readRow(spillIn);
        }
        // Counted even when no row was found; false is returned once both sources are empty.
        rowsReturned++;
        itsRow++;
        return (null != currentRow);
    }

    /**
     * Releases the rows, closes the reader and deletes the spill file, then resets the counters,
     * leaving the cursor with no rows.
     */
    @Override
    public void close() {
        block = BaseCursor.EMPTY;
        blockCount = 0;
        if (null != blockStack)
            blockStack.clear();
        if (null != this.spillIn) {
            try {
                spillIn.close();
            } catch (Exception ex) {
            }
        }
        // The spill file goes with the cursor.
        if (null != spillFile) {
            spillFile.delete();
            spillFile = null;
        }
        reset();
    }

    /**
     * Rewinds reading, so the next call to next() starts over by finalizing the block again and
     * reopening the spill file. spillExhausted is cleared only when a spill file exists.
     */
    @Override
    public void reset() {
        super.reset();
        rowsReturned = 0; 
        blockPos = -1; 
        itsRow = -1;
        currentRow = null;
        if (null != spillFile) {
            try {
                if (null != spillIn)
                    spillIn.close();
            } catch (IOException ex) {
            }
            spillIn = null;
            spillExhausted = false;
        }
    }

    /**
     * Orders two rows by the extra columns or by the base columns, as compareExtraColumns selects,
     * in ascending order with per-column comparators and ignoring the key directions. A null sorts
     * after any value and two nulls are equal; for example, [null,1] against [3,1] on the base
     * columns returns 1.
     */
    @Override
    public int compare(Object row1,Object row2) {
        Object[] first = (Object[])row1;
        Object[] second = (Object[])row2;
        int from,to;
        int result = 0;
        if (super.compareExtraColumns) {
            from = super.baseColumnCount;
            to =  super.baseColumnCount + super.extraColumnCount;
        }
        else {
            from = 0;
            to =  super.baseColumnCount;
        }
        for (int c = from; c < to && 0 == result; c++) {
            Object col1 = first[c];
            Object col2 = second[c];
            if (null == col1) {
                if (null != col2)
                    return 1;
                result = 0;
            }
            else if (null == col2)
                return -1;
            else
                result = mKeyComps[c].compare(col1, col2);
        }
        return result;
    }

    @Override
    public void beginRows(EngineSession session) {
        ;
    }

    /**
     * Called once input ends: the rows are merged into one block, or spilled when a spill file
     * already exists so that all rows end up in the file.
     */
    @Override
    public void endRows(EngineSession session) {
        if (null == spillFile)
            flushBlocks();
        else
            spillBlocks();
    }

    @Override
    public void setSortInfo(EngineSession session, SortInfo sortInfo) {
        ;
    }

    @Override
    public void setOperation(int eOp, int typ) {
        ;
    }

    /**
     * Appends every row of acl; duplicates are dropped only when removeDuplicates is set.
     */
    @Override
    public void union(EngineSession session, BaseCursor acl) {
        while (acl.next())
            addRow(acl.getRow());
    }

    /**
     * Same as union; duplicate handling depends on removeDuplicates, not on which of the two
     * methods is called.
     */
    @Override
    public void unionAll(EngineSession session, BaseCursor acl) {
        while (acl.next())
            addRow(acl.getRow());
    }

    /**
     * Called when the insertion block is full. A full primary block is pushed as a run and
     * insertion moves to the overflow block; a full overflow block is merged with the top run, and
     * the growing result keeps merging downward. For example, with [64,32] on the stack, the next
     * two full blocks make 32, which merges with 32 and then with 64 into 128.
     */
    private final void mergeStacks() {
        if (block == this.primaryBlock) { 
            if (null == blockStack)
                blockStack = new Stack<Object[][]>();
            blockStack.push(this.primaryBlock);
            block = mOverflow;
            this.blockCount = 0;
            return;
        }
        Object[][] list1 = mOverflow;
        int limit1 = INITIAL_BLOCK_CAPACITY;
        while (true) {
            // A run is merged only when the top run is at most 1.5 times its size, so a small run
            // is not repeatedly merged into a much larger one.
            if ((list1.length * 1.5) >= blockStack.peek().length) {
                Object[][] list2 = blockStack.pop();
                int limit2 = list2.length;
                // With duplicate removal, a run can end in empty slots where merging dropped rows;
                // trimming them leaves only filled slots to merge.
                if (removeDuplicates) {
                    for(;list2[limit2-1]==null;limit2--); 
                }
                int newLimit = limit2+limit1; 
                // Rows beyond mTotalRows can never be returned, so the merged run is capped at
                // that count.
                if (mTotalRows < newLimit) 
                    newLimit = mTotalRows;
                Object[][] newlist = new Object[newLimit][]; 

                // The number of rows actually placed becomes the size of the merged run for the
                // next round.
                limit1 = mergeBlocks(newlist, list2, limit2, list1, limit1);
                list1 = newlist;
                if (blockStack.isEmpty()) {
                    blockStack.push(list1);
                    break;
                }
            }
            else {
                blockStack.push(list1);
                break;
            }
        }
        block = primaryBlock;
        this.blockCount = 0;
    }

    /**
     * Size of a row as the node measures it; it also raises the largest size seen so far, and a
     * null row gives 0.
     */
    public int rowSize(Object[] row) {
        int rc = 0;
        if (null != row) {
            rc = super.node.rowSize(row);
            if (rc > super.maxRowSize)
                super.maxRowSize = rc;
        }
        return rc;
    }

    /**
     * Compares two rows on the sort keys from key position keyno onward, recursing to the next key
     * on a tie and returning 0 after the last key. Descending keys flip the comparator result but
     * not the null placement, which keyNullsLast sets per key. For example, with keys column 2
     * descending and column 0 ascending, [1,a,5] against [2,b,5] ties on column 2, then column 0
     * gives -1.
     */
    private final int compareKeysFrom(Object[] row1, Object[] row2, int keyno) {
        int result = 0;
        int col = this.keyColumns[keyno];
        Object fld1 = row1[col]; 
        Object fld2 = row2[col]; 
        if (null == fld1) { 
            if (null == fld2) {
                result = 0;
            }
            else {
                result = keyNullsLast[keyno] ? 1 : -1;
            }
        }
        else if (null == fld2) {
            result = keyNullsLast[keyno] ? -1 : 1;
        }
        else {
            result = mKeyComps[col].compare(fld1, fld2);
            if (keyDescending[keyno]) {
                result = 0-result;
            }
        }
        if (0 == result) {
            keyno = keyno + 1;
            if (keyno == keyCount)
                return 0;
            return compareKeysFrom(row1, row2, keyno);
        }
        return result;
    }

    /**
     * Breaks ties between rows with equal keys by comparing the leading compared columns in column
     * order, ascending, taking each column's null placement from isNullsLast; 0 means the rows
     * count as duplicates.
     */
    private final int compareAllColumns(Object[] row1, Object[] row2) {
        int cq = compareColumnCount; 
        int result = 0;
        // Rows shorter than compareColumnCount are compared only as far as both reach.
        int min = Math.min(cq, Math.min(row1.length, row2.length));

        for (int col = 0; col < min; col++) {
            Object f1 = row1[col];
            Object f2 = row2[col];
            if (f1 == null) {
                if (f2 == null) {
                    result = 0;
                } else {
                    result = isNullsLast(col) ? 1 : -1;
                }
            } else if (f2 == null) {
                result = isNullsLast(col) ? -1 : 1;
            } else {
                result = mKeyComps[col].compare(f1, f2);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Returns the null placement of the first sort key on this column, or nulls first when the
     * column is not a key.
     */
    private final boolean isNullsLast(int column) {
        for (int i=0; i < keyCount; i++) {
            if (keyColumns[i] == column) {
                return keyNullsLast[i];
            }
        }
        return false;
    }

    /**
     * Merges the first limit1 rows of list1 with the first limit2 rows of list2 into targetlist,
     * stops when targetlist is full, and returns the rows placed. On equal keys list1 wins; with
     * duplicate removal, a row equal on all compared columns is taken once from list1, and the
     * list2 copy is dropped along with its size and count.
     */
    private final int mergeBlocks(Object[][] targetlist, Object[][] list1, int limit1, Object[][] list2, int limit2) {
        int idx1 = 0; 
        int idx2 = 0;
        int targetIdx = 0;
        int targetLimit = targetlist.length;
        // rowsInMemory first drops both inputs, then gains one per placed row, so rows cut off by
        // the target length or dropped as duplicates leave the count; for example, inputs of 16
        // and 16 merged into a target of 20 leave rowsInMemory 12 lower.
        rowsInMemory -= limit1+limit2; 
        while (targetIdx < targetLimit) {
            // Once list1 is exhausted, as much of the rest of list2 as fits is copied.
            if (idx1 >= limit1) {
                int tailLen = limit2-idx2;
                if (tailLen > (targetlist.length - targetIdx)) 
                    tailLen = (targetlist.length - targetIdx);
                System.arraycopy(list2, idx2, targetlist, targetIdx, tailLen);
                targetIdx += tailLen;
                rowsInMemory += tailLen;
                break;
            }
            if (idx2 >= limit2) {
                int tailLen = limit1-idx1;
                if (tailLen > (targetlist.length - targetIdx))
                    tailLen = (targetlist.length - targetIdx);
                System.arraycopy(list1, idx1, targetlist, targetIdx, tailLen);
                targetIdx += tailLen;
                rowsInMemory += tailLen;
                break;
            }
            int compare = compareKeysFrom(list1[idx1], list2[idx2], 0);
            rowsInMemory++;
            if (0 > compare) 
                targetlist[targetIdx] = list1[idx1++];
            else if (0 < compare) 
                targetlist[targetIdx] = list2[idx2++];
            else if (removeDuplicates) { 
                compare = compareAllColumns(list1[idx1], list2[idx2]);
                if (0 == compare) { 
                    memoryUsed -= rowSize(list2[idx2++]);
                    rowCount -= 1;
                    targetlist[targetIdx] = list1[idx1++];
                } else if (0 > compare) {
                    targetlist[targetIdx] = list1[idx1++];
                } else {
                    targetlist[targetIdx] = list2[idx2++];
                }
            } else 
                targetlist[targetIdx] = list1[idx1++];
            targetIdx++;
        }
        return targetIdx;
    }

    /**
     * Writes every in-memory row, in sort order, to a new temporary file and empties memory. With
     * no earlier spill file the merged block is written as it is; otherwise the old file and the
     * block are merged into the new file, which replaces the old one, and the old file is deleted.
     * Any failure is rethrown through ErrorCheck with the code used by the other spill I/O errors.
     */
    public void spillBlocks() {
        // rowsWritten is recounted for the new file only.
        rowsWritten = 0; 
        BufferedOutputStream out = null;
        Object[] row1 = null; 
        try {
            flushBlocks();
            // With nothing in memory, no file is created, but the finally block still resets the
            // in-memory state.
            if (rowsInMemory == 0)
                return; 
            int acnt = blockCount; 
            File temp = File.createTempFile("sort", ".tmp", tempDir);
            // The file is also removed when the JVM exits, in case close never deletes it.
            temp.deleteOnExit();
            out = new BufferedOutputStream(new FileOutputStream(temp));
            if (null == spillFile) {
                spillFile = temp; 
                for (int idx=0;idx<acnt; idx++) {
                    // Each row gets a marker byte, and a zero byte after the last row ends the
                    // file.
                    out.write(0XFF); 
                    for (int x=0; x < columnCount; x++) {
                        mKeyComps[x].write(out, block[idx][x]);
                    }
                }
                out.write(0X00); 
                out.flush();
                out.close();
                rowsWritten = acnt;
            }
            else {
                // merge the previous spill file with the in-memory rows into a new file
                File f0 = spillFile;
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(f0));
                spillFile = temp; 
                int aidx = 0; 
                try {
                    row1 = readRow(in); 
                    Object[] row2 = blockCount == aidx ? null : block[aidx];
                    for(;;) { 
                        if (null != row2 && null != row1) { 
                            // The block row goes first when its keys are smaller or, without
                            // duplicate removal, equal; the file row goes first only when its keys
                            // are strictly smaller.
                            int compare = compareKeysFrom(row2, row1, 0);
                            if (0 < compare) 
                            { 
                                writeRow(out, row1); 
                                row1 = readRow(in);
                            }
                            else if (0 > compare) 
                            { 
                                writeRow(out, row2); 
                                row2 = blockCount == ++aidx ? null : block[aidx];
                            }
                            
                            else if (removeDuplicates) { 
                                compare = compareAllColumns(row2, row1); 
                                // On an exact duplicate the block row is dropped, and the file row
                                // stays to be written later.
                                if (0 == compare) { 
                                    row2 = blockCount == ++aidx ? null : block[aidx]; 
                                } else if (0 > compare) { 
                                    
                                    writeRow(out, row2);
                                    row2 = blockCount == ++aidx ? null : block[aidx];
                                } else { 
                                    writeRow(out, row1);
                                    row1 = readRow(in); 
                                }
                            }
                            else { 

                                writeRow(out, row2);
                                row2 = blockCount == ++aidx ? null : block[aidx];
                            }
                            // Once mTotalRows rows are written, the rest can never be returned, so
                            // the file is ended early.
                            if (rowsWritten == mTotalRows) { 
                                out.write(0X00);
                                out.flush();
                                out.close();
                                return;
                            }
                        }
                        else if (null != row2) {
                            // The old file is exhausted, so the remaining block rows follow.
                            for(;null != row2; row2 = blockCount == ++aidx ? null : block[aidx]) 
                                writeRow(out, row2);
                            out.write(0X00); 
                            if (rowsWritten == mTotalRows) 
                                out.write(0X00); 
                            out.flush();
                            out.close();
                            return;
                        }
                        else {
                            // The block is exhausted, so the rest of the old file is copied.
                            for(;null != row1; row1 = readRow(in)) 
                                writeRow(out, row1);
                            out.write(0X00); 
                            out.flush();
                            out.close();
                            return;
                        }
                    }
                }
                finally {
                    // The old file is closed and deleted on every exit from the merge, errors
                    // included.
                    in.close();
                    f0.delete();
                }
            }
        } catch (Exception ex) {
            throw ErrorCheck.create(466, ex);
        }
        finally {
            try {
                if (null != out) {
                    out.flush();
                    out.close();
                }
            }
            catch (Exception ex) {
            }
            // All in-memory rows now live in the file, so memory state is reset and the file is
            // marked readable.
            block = primaryBlock;
            blockCount = 0;
            this.spillExhausted = false;
            memoryUsed = 0;
            rowsInMemory = 0;
        }
    }

    // each row in the spill file is preceded by 0xFF; a 0x00 byte ends the file
    private final void writeRow(BufferedOutputStream out, Object[] row) throws Exception {
        // The count lets spillBlocks stop at mTotalRows and lets addRow include spilled rows in
        // rowCount.
        rowsWritten++;
        out.write(0XFF); 
        for (int x=0; x < columnCount; x++) {
            mKeyComps[x].write(out, row[x]);
        }
    }

    /**
     * Reads one row written by writeRow, decoding each column with that column's comparator in
     * column order. At the zero end marker it returns null, marks the spill exhausted and closes
     * the stream.
     */
    private final Object[] readRow(BufferedInputStream in) {
        try {
            if (0 == in.read()) { 
                spillExhausted = true;
                in.close();

                return null;
            }
            Object[] row = new Object[columnCount];
            for (int x=0; x < columnCount; x++) {
                row[x] = mKeyComps[x].read(in);
            }
            return row;
        }
        catch (IOException ex) {
            throw ErrorCheck.create(466, ex);
        }
    }

    /**
     * Collapses all in-memory rows into one sorted array in block. Without stacked runs, the rows
     * are copied into a fresh array of at least the block capacity; that array is neither
     * insertion block, so a later insertRow pushes it as a run instead of overwriting it. With
     * runs, each popped run is merged with the accumulated result, capped at mTotalRows.
     */
    private final void flushBlocks() {
        Object[][] list1 = block; 
        int limit1 = blockCount;
        if (null == blockStack) { 
            if (blockCount < INITIAL_BLOCK_CAPACITY) {
                block = new Object[INITIAL_BLOCK_CAPACITY][];
            }
            else {
                block = new Object[blockCount][];
            }
            System.arraycopy(list1, 0, block, 0, blockCount);
        }
        else { 
            while(!blockStack.isEmpty()) {
                Object[][] list2 = blockStack.pop();
                int limit2 = list2.length;
                if (removeDuplicates) {
                    // Empty trailing slots left by dropped duplicates are trimmed, as in
                    // mergeStacks.
                    for(;list2[limit2-1]==null;limit2--); 
                }
                int newLimit = limit2+limit1; 
                if (mTotalRows < newLimit) 
                    newLimit = mTotalRows; 
                Object[][] newlist = new Object[newLimit][]; 
                limit1 = mergeBlocks(newlist, list2, limit2, list1, limit1);
                list1 = newlist;
            }
            block = list1;
            // rowsInMemory, which mergeBlocks keeps in step with the rows it places, gives the row
            // count of the final merged array.
            blockCount = rowsInMemory;
        }
    }
}
