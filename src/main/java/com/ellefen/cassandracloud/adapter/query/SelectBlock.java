package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.RowBuffer;
import com.ellefen.cassandracloud.adapter.RowData;
import com.ellefen.cassandracloud.adapter.metadata.ColumnSet;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.sql.ColumnValue;
import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.TableRef;
import com.ellefen.cassandracloud.sql.TableRelation;
import com.ellefen.cassandracloud.sql.types.DataType;

import java.util.ArrayList;

/** 
 * A query block over one table, with nested child blocks for related tables.
 */
public class SelectBlock extends QueryBlock{

	static String revision = "$Revision$" ;

	private final ColumnSet metadata;
	
	/** Nested child blocks */
	private final ArrayList<SelectBlock> children = new ArrayList<>();

	public QueryExpression[] projections;
	public String[] aliases;
	public DataType[]  types;
	public QueryExpression[] conditions;

	public QueryExpression whereClause;

	private ColumnSpec cursorState;
	public boolean distinct;
	public boolean hasJoin;
	public boolean hasOrder;
	public boolean hasGroup;
	public boolean hasLimit;
	
	public SelectBlock(TableRef parent, ColumnSet metadata) {
		super(parent);
		this.metadata = metadata;
	}

    /** Deep copy of this block and its children. */
	private SelectBlock(SelectBlock from) {
		super(from);
		this.metadata = from.metadata;
		// Children are cloned one by one, so the copy shares no child block with the original;
		// metadata is shared.
		for(int i=0; i < from.children.size();i++) {
			SelectBlock child = from.children.get(i);
			children.add(child.clone());
		}
		if(from.expression != null) {
			this.expression = from.expression.clone();
		}
		if(from.cursorState != null) {
			this.cursorState = from.cursorState.clone();
		}
	}
	
	@Override
	public SelectBlock clone() {
		return new SelectBlock(this);
	}
	
	/** Creates query structure, based on list of table relationships. */
	public void addChildren(ArrayList<TableRelation> relationships) {
		// Each relation returned by TableRelation.next for this source becomes one child block, in
		// the order returned, until it returns null.
		TableRelation relation = TableRelation.next(relationships, source, true);
		while(relation != null) {
			SelectBlock prog = new SelectBlock(relation.table,relation.metadata);
			children.add(prog);
			relation = TableRelation.next(relationships, source, true);
		}
	}
	
	/** Adds a nested child block. */
	public void addChild(SelectBlock child) {
		children.add(child);
	}

	public SelectBlock getChildBlock(int index) {
		return children.get(index);
	}
	
	public int getChildCount() {
		return children.size();
	}
	
	public void bindColumns() throws DriverException {
		int colCount = tableInfo.getColumnCount();
		FieldMetadata rowIdColumn = null;
		if(metadata != null) {
			rowIdColumn = metadata.getRowIdColumn();
		}
		boolean[] usedFlags = source.getUsedColumns();
		// Key columns are always bound; other columns only when marked used, and the row id column
		// is skipped unless it is a key.
		for(int i=0; i < colCount; i++) {
			FieldMetadata column = tableInfo.getColumn(i);
			if(column.isPrimaryKey() || column.getPrimaryKeyOrdinal() != -1) {
				addColumn(column);
			} else if(rowIdColumn != column && usedFlags[i]){
				addColumn(column);
			}
		}

		boolean defineRelation = tableInfo.getOptions().definesRelations();
		QueryExpression expression = source.getRestriction();
		// either combine the child tables' relation conditions or let them bind to this block
		for(int i=0; i < childCount(); i++) {
			TableQuery child = this.getChild(i);
			if(defineRelation) {
				QueryExpression relation = child.buildExpression(this);
				expression = QueryExpression.combineAnd(expression, relation);
			} else {
				child.initFrom(this);
			}
		}
		setExpression(expression);
		// Children bind after this block's expression is set, so recursion goes parent first.
		for(int i=0; i < children.size(); i++) {
			SelectBlock child = children.get(i);
			child.bindColumns();
		}
	}
	
	public void setCursorState(ColumnSpec item) {
		this.cursorState = item;
	}

	public ColumnSpec getCursorState() {
		return cursorState;
	}
	
	public boolean hasMetadata() {
		return metadata != null;
	}

	public ColumnSet getMetadata() {
		return metadata;
	}

	/** Returns the number of columns of this block, including nested blocks. */
	public int countColumns() {
		// Own columns come first, then each child's full subtree in child order; a parent with 3
		// columns and children of 2 and 4 gives 9.
		int columnCount = totalColumns();
		for(int i=0; i < children.size(); i++) {
			SelectBlock child = children.get(i);
			columnCount += child.countColumns();
		}
		return columnCount;
	}

	/** Searches all columns in this block, including nested blocks. */
	@Override
	public int findColumnIndex(String tableName, String schema, String columnName) {
		int pos = super.findColumnIndex(tableName, schema, columnName);
		if(pos != -1) {
			return pos;
		}
		// Offsets grow by each earlier child's total column count, matching the layout of
		// countColumns.
		int columnCount = totalColumns();
		for(int i=0; i < children.size(); i++) {
			SelectBlock child = children.get(i);
			pos = child.findColumnIndex(tableName, schema, columnName);
			if(pos != -1) {
				return pos + columnCount;
			}
			// the child's row id column maps to the referenced column of this block
			TableRef table = child.getSource();
			// A child's row id column is not found among its own columns, so it resolves to this
			// block's referenced column index.
			if(table.findTable(tableName, schema) != null) {
				ColumnSet targetInfo = child.getMetadata();
				String keyName = targetInfo.getRowIdColumn().getName();
				if(columnName.equals(keyName)) {
					return super.findColumnIndex(null, null, targetInfo.getReferencedColumn().getName());
				}
			}
			columnCount += child.countColumns();
		}
		return -1;
	}
	
	/** Locates a table in this query expression. */
	@Override
	public TableRef findTable(String qualifiedName, String schema) {
		TableRef table = super.findTable(qualifiedName, schema);
		if(table != null) {
			return table;
		}
		for(int i=0; i < children.size(); i++) {
			SelectBlock select = children.get(i);
			table = select.findTable(qualifiedName, schema);
			if(table != null) {
				return table;
			}
		}
		return null;
	}
	
    /** Reads a column value; positions past this block's own columns fall into the nested blocks. */
	@Override
	public ColumnValue getColumnValue(int column) {
		int position = totalColumns();
		if(column < position) {
			return super.getColumnValue(column);
		}
		// next check for columns in child table
		int offset = column - position; 
		for(int i=0; i < children.size(); i++){
			SelectBlock child = children.get(i);
			int childColumns = child.countColumns();
			if(offset < childColumns) {
				return child.getColumnValue(offset);				
			} 
			offset -= childColumns;
		}
        // Positions past all nested columns give null.
        return null;
    }	

	/** Collects the source tables of this block and its children. */
	@Override
	public void collectTables(ArrayList<TableRef> sourceList) {
		super.collectTables(sourceList);
		for(int i=0; i < children.size(); i++) {
			SelectBlock child = children.get(i);
			child.collectTables(sourceList);
		}
	}

	/** Counts filter conditions. */	
	public int getFilterCount() {
		if(expression == null) {
			return 0;
		} else {
			return this.expression.getSize();
		}
	}

	/** Nullability of a column; this block's own columns are checked by their flags. */
	@Override
	public boolean isColumnNullable(int i) {
		if(i < columnCount()) {
			// Flag 30 of this block's own column decides its nullability; higher indexes defer to
			// the base class.
			return getColumn(i).hasSortFlag(30);
		} else {
			return super.isColumnNullable(i);
		}
	}

	public void bindParameter(ValueCollector param) throws DriverException {
		int index = param.columnIndex;
		ArrayEvalNode condition = null;
		// Indexes past this block's own columns count through the related tables in child order;
		// if none covers the index, no condition is added.
		if(index >= columnCount()) {
			// binding to meta column
			index = index - columnCount();
			for(int i=0; i < childCount(); i++) {
				TableQuery qtable = this.getChild(i);
				int cc = qtable.totalColumns();
				if(index < cc) {
					condition = qtable.createRef(param, index);					
					break;
				}
				index -= cc;
			}
		} else {
			// binding to data column
			FieldMetadata column = this.getColumn(index);
			condition = new ArrayEvalNode(new ColumnRefNode(column), param);
		}
		// The condition is ANDed onto any existing expression; combineAnd with a null condition
		// leaves it unchanged.
		this.expression = QueryExpression.combineAnd(this.expression, condition);
		
	}
	
	@Override
	public void attachCursor(EngineSession session) {
		super.attachCursor(session);
		for(int i=0; i < children.size(); i++) {
			SelectBlock child = children.get(i);
			child.attachCursor(session);
		}
	}
	
	@Override
	public void detachCursor(EngineSession session) {
		super.detachCursor(session);
		for(int i=0; i < children.size(); i++) {
			SelectBlock child = children.get(i);
			child.detachCursor(session);
		}
	}

	/** Reads all buffered rows of this block and passes the nested rows on to the children. */
	public void fetchRows(EngineSession session, RowBuffer buf, Object parentKey) {
		Listener listener = session.getListener(tableInfo);
		if(buf == null) {
			// A null buffer means this is the top level, so a fresh buffer is opened here; the
			// buffer passed in or opened is always closed at the end.
			buf = listener.openBuffer(this, 0, false);
		}
		while(buf.next()) {
			Object[] row = new Object[tableInfo.getColumnCount()];
			// fill in columns
			fillColumns(row, buf);
			// Nested rows carry the parent's key in their row id column; top-level calls pass
			// null.
			if(parentKey != null) {
				FieldMetadata rowIdColumn = metadata.getRowIdColumn();
				row[tableInfo.getColumnIndex(rowIdColumn.getName())] = parentKey;				
			}
			source.addRow(session, row, false);

			for(int i=0; i < childCount(); i++) {
				RowData childRow = buf.getRowData(i);
				if(childRow != null) {
					TableQuery child = getChild(i);
					int[] indexes = child.getColumnMap();
					// Values of this row's parent columns, in the order of the related table's
					// column map, are handed to that table's fillRow.
					Object[] parentValues = new Object[indexes.length];
					for(int j = 0; j < parentValues.length; j++) {
						FieldMetadata parentColumn = getColumn(indexes[j]);
						parentValues[j] = row[tableInfo.getColumnIndex(parentColumn.getName())];
					}
					child.fillRow(session, childRow, parentValues);
				}
			}

			for(int i=0; i < children.size(); i++) {
				RowBuffer childBuf = buf.getChildBuffer(i);
				if(childBuf != null) {
					SelectBlock subQuery = children.get(i);
					FieldMetadata[] pkColumns = tableInfo.getPrimaryKeyColumns();
					// Only the first primary key column is passed as the child's parent key.
					Object pkValue = row[tableInfo.getColumnIndex(pkColumns[0].getName())];
					// Each child reads all of its rows for this parent row.
					subQuery.fetchAll(session, childBuf, pkValue, source.emitsEmptyRows());
					childBuf.close();
				}
			}
			
		}
		buf.close();
	}

	public void fetchAll(EngineSession session, RowBuffer buf, Object parentKey, boolean emitRow) {
		Listener listener = session.getListener(tableInfo);
		if(buf == null) {
			buf = listener.openBuffer(this, 0, false);
			// fetching is set only when this call opens the buffer, and is cleared once all rows
			// are read.
			fetching = true;
		}
		boolean hasNext = false;
		int rowCount = 0;
		int cc = tableInfo.getColumnCount();
		int rowIdIndex = -1;
		
		if(parentKey != null) {
			FieldMetadata rowIdColumn = metadata.getRowIdColumn();
			rowIdIndex = tableInfo.getColumnIndex(rowIdColumn.getName());
		}
		
		do {	
			Object[] row = new Object[cc];
			// The parent key is written before the buffer is read, so even the empty row emitted
			// below carries it.
			if(parentKey != null) {
				row[rowIdIndex] = parentKey;				
			}

			hasNext = buf.next();
			if(hasNext) {
				fillColumns(row, buf);
				// send out every row
				source.addRow(session, row, false);
				rowCount++;
			} else if (rowCount == 0 && emitRow) {
				// emit at least one row when requested
				source.addRow(session, row, false);
			}
			
		} while(hasNext);

		buf.close();
		fetching = false;

	}
	
	/** Reads the next buffered row of this block and passes the nested rows on to the children. */
	public void fetchNext(EngineSession session, RowBuffer buf,  Object parentKey) {
		
		Listener listener = session.getListener(tableInfo);
		
		if(buf == null) {
			buf = listener.openBuffer(this, 0, false);
			// The opened buffer is kept so later nextRow and reset calls read from it.
			buffer = buf;
			fetching = true;
		}
		boolean hasNext = buf.next();

		if(hasNext) {

			Object[] row = new Object[tableInfo.getColumnCount()];

			// fill in the data
			fillColumns(row, buf);
			
			if(parentKey != null) {
				FieldMetadata rowIdColumn = metadata.getRowIdColumn();
				row[tableInfo.getColumnIndex(rowIdColumn.getName())] = parentKey;				
			}

			// emit this row
			source.addRow(session, row, false);

			for(int i=0; i < childCount(); i++) {
				RowData childRow = buf.getRowData(i);
				if(childRow != null) {
					TableQuery child = getChild(i);
					int[] indexes = child.getColumnMap();
					Object[] parentValues = new Object[indexes.length];
					for(int j = 0; j < parentValues.length; j++) {
						FieldMetadata parentColumn = getColumn(indexes[j]);
						parentValues[j] = row[tableInfo.getColumnIndex(parentColumn.getName())];
					}
					child.fillRow(session, childRow, parentValues);
				}
			}

			// retrieves the matching child rows
			for(int i=0; i < children.size(); i++) {
				RowBuffer childBuf = buf.getChildBuffer(i);
				if(childBuf != null) {
					SelectBlock subQuery = children.get(i);
					FieldMetadata[] pkColumns = tableInfo.getPrimaryKeyColumns();
					Object pkValue = row[tableInfo.getColumnIndex(pkColumns[0].getName())];
					// Each child reads all of its rows for this parent row, and emits an empty one
					// if the source asks for it.
					subQuery.fetchAll(session, childBuf, pkValue, source.emitsEmptyRows());
					childBuf.close();
				}
			}
		} else {
			// Finished processing row
			buf.close();
			fetching = false;
		}
		
	}

	private RowBuffer buffer;
	boolean fetching;
	
	/** Gets to the next nested row. */
	public boolean nextRow(EngineSession session) {
		source.resetRow();
		for(int i=0; i < childCount(); i++) {
			RowData childRow = buffer.getRowData(i);
			if(childRow != null) {
				TableQuery child = getChild(i);
				child.populate(childRow);
			}
		}
		// reset child blocks
		for(int i=0; i < children.size(); i++) {
			RowBuffer childBuf = buffer.getChildBuffer(i);
			if(childBuf != null) {
				SelectBlock subQuery = children.get(i);
				subQuery.reset();
			}
		}
		// advance to next row
		fetchNext(session, buffer, null);
		return fetching;
	}

	/** Clears data in the current row, without fetching the next row. */
	public void reset() {
		source.resetRow();
		for(int i=0; i < childCount(); i++) {
			RowData childRow = buffer.getRowData(i);
			if(childRow != null) {
				TableQuery child = getChild(i);
				child.populate(childRow);
			}
		}
		// recursively reset child blocks
		for(int i=0; i < children.size(); i++) {
			RowBuffer childBuf = buffer.getChildBuffer(i);
			if(childBuf != null) {
				SelectBlock select = children.get(i);
				select.reset();
			}
		}
	}
	
}
