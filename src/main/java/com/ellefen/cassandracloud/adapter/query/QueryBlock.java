package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.RowAccessor;
import com.ellefen.cassandracloud.adapter.metadata.ColumnSet;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.sql.ColumnValue;
import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.IndexTableReference;
import com.ellefen.cassandracloud.sql.TableRef;
import com.ellefen.cassandracloud.sql.TableSource;

import java.util.ArrayList;

/**
 * An abstract base class for table sources in a join query.  This structure provides
 * a convenient way of accessing table values from a hierarchy of rows that must
 * depend on their parents keys.
 * 
 * The type of join is determined by the actual table source.
 */
abstract
public class QueryBlock
{
	static String revision = "$Revision$";

	/** 
	 * The metadata for this table.
	 */
	final TableMetadata tableInfo;

	/** 
	 * The table source.
	 */
	final TableRef source;

	/** 
	 * The index table reference of the source. 
	 */
	private final IndexTableReference context;

	/** 
	 * Selected columns of this table. 
	 */
	public ArrayList<FieldMetadata> columns = new ArrayList<FieldMetadata>();

	/** 
	 * Child queries. 
	 */
	private final ArrayList<TableQuery> children = new ArrayList<TableQuery>();
	
	/** 
	 * The expression for the source.
	 */
	protected QueryExpression expression;
	
	/** 
	 * General purpose user data.
	 */
	private Object userData;
	
	protected QueryBlock(TableRef source)
	{
		// The source's index table is expected to be an IndexTableReference, otherwise this cast
		// throws.
		this.context = (IndexTableReference) source.getIndexTable();
		this.tableInfo = context.tableMeta;
		this.source = source;
	}
	
	protected QueryBlock(QueryBlock base)
	{
		// The columns list is copied and the children are cloned, but tableInfo, context and
		// source stay shared with the base.
		this.columns = (ArrayList<FieldMetadata>) base.columns.clone();
		for (int i = 0; i < base.children.size(); i++)
		{
			TableQuery join = base.children.get(i);
			children.add(join.clone());
		}
		this.tableInfo = base.tableInfo;
		this.context = base.context;
		this.source = base.source;
	}
	
	public void setUserData(Object data)
	{
	    this.userData = data;
	}
	
	public Object getUserData()
	{
	    return userData;
	}
	
	public TableMetadata getTableInfo() 
	{
		return tableInfo;
	}

	public IndexTableReference getSchema() 
	{
		return context;
	}

	public TableRef getSource() 
	{
		return source;
	}

	/**
	 * Recursively add children of this node.
	 * @param sources the unused sources
	 */
	public void addJoins(ArrayList<TableSource> sources)
	{
		// Each child is given its own joins after the next candidate has been taken, so the same
		// sources list is drained across the whole tree.
		TableSource candidate = TableSource.next(sources, source, false);
		while (candidate != null)
		{
			TableQuery join = new TableQuery(candidate.spec, candidate.columnSet);
			children.add(join);
			candidate = TableSource.next(sources, source, false);
			join.addJoins(sources);
		}
	}

	public void addChild(TableQuery join)
	{
		children.add(join);
	}
	
	public TableQuery getChild(int i)
	{
		return children.get(i);
	}

	public int childCount()
	{
		return children.size();
	}
	
    public void setExpression(QueryExpression expression) 
    {
		this.expression = expression;
	}

    public QueryExpression getExpression() 
    {
    	return expression;
    }
    
	public void addColumn(FieldMetadata column)
	{
		columns.add(column);
	}

	public int columnCount()
	{
		return columns.size();
	}
	
	/**
	 * Identify the index of a column from its metadata.
	 */
	public int indexOfColumn(FieldMetadata column)
	{
		int size = columns.size();
		for (int i = 0; i < size; i++)
		{
			// Columns are matched by reference, not by name.
			if (column == columns.get(i))
			{
				return i;
			}
		}
		return -1;
	}

    public FieldMetadata getColumn(int i)
    {
        return columns.get(i);
    }

    /**
     * Count of the columns of this table and of all its children.
     */
    public int totalColumns()
    {
		int total = columns.size();
		for (int i = 0; i < children.size(); i++)
		{
			total += children.get(i).totalColumns();
		}
		return total;    	
    }
    
	/**
	 * Scan down the hierarchy to retrieve the index for the first matching column.
	 * 
	 * @param name the name of the matching column.
	 * @return column index or -1 if not matched.
	 */
	public int findColumnIndex(String cat, String schema, String name)
	{
		// Indexes are flat: this block's columns come first, then each child's totalColumns in
		// order.
		int base = columns.size();
		if (source.findTable(cat,schema) != null)
		{
			for (int i = 0; i < base; i++)
			{
				if (name.equals(columns.get(i).getName()))
				{
					return i;
				}
			}
		}
		for (int i = 0; i < children.size(); i++)
		{
			TableQuery foreign = children.get(i);
			int index = foreign.findColumnIndex(cat,schema,name);
			if (index != -1)
			{
				// When the child does not fully report the column, the child's local index is
				// returned without adding the base offset.
				if (! foreign.hasColumn(cat,schema,name))
				{
					return index;
				}
				return index + base;
			}
			else
			{
				if (foreign.getSource().findTable(cat,schema) != null)
				{
					ColumnSet valueMeta = foreign.getMetadata();
					int valueCount = valueMeta.size();
					for (int k = 0; k < valueCount; k++)
					{
						if (name.equals(valueMeta.getColumn(k).getName()))
						{
							// Returns the parent-side index from the column map, which can be -1.
							return foreign.getColumnMap()[k];
						}
					}
				}
			}
			base += foreign.totalColumns();
		}
		return -1;
	}
    
	/**
	 * Scan down the hierarchy for a given table reference.
	 * @return the matching table source or null if not found
	 */
	public TableRef findTable(String cat, String schema)
	{
		if (source.findTable(cat,schema) != null)
		{
			return source;
		}
		/*
		 * Apply these match tests recursively.
		 */
		for (int i = 0; i < children.size(); i++)
		{
			TableRef source = children.get(i).findTable(cat,schema);
			if (source != null)
			{
				return source;
			}
		}
		return null;
	}
	
	public boolean isColumnNullable(int index)
	{
		if (index < columns.size())
		{
			FieldMetadata column = getColumn(index);
			// An outer source's columns are null on unmatched rows; others are nullable when the
			// column has sort flag 30.
			return source.isOuter() 
				|| column.hasSortFlag(30);
		}
		index -= columns.size();
		for (int i = 0; i < children.size(); i++)
		{
			TableQuery child = children.get(i);
			int total = child.totalColumns();
			if (index < total)
			{
				return child.isColumnNullable(index);
			}
			index -= total;
		}
		// An index past every column gives false, and in getColumnValue it gives null.
		return false;
	}
	
	public ColumnValue getColumnValue(int index)
	{
		if (index < columns.size())
		{
			int columnIndex = columns.get(index).getIndex();
			return context.getColumn(columnIndex);
		}
		index -= columns.size();
		for (int i = 0; i < children.size(); i++) 
		{
			TableQuery child = children.get(i);
			int total = child.totalColumns();
			if (index < total)
			{
				return child.getColumnValue(index);
			}
			index -= total;
		}
		return null;
	}

	/**
	 * Get all the tables defined in this Query instance.   This includes
	 * any nesting.
	 * @param result the array to place the sources.
	 */
	public void collectTables(ArrayList<TableRef> result)
	{
		result.add(source);
		for (int i = 0; i < children.size(); i++)
		{
			TableQuery child = children.get(i);
			child.collectTables(result);
		}
	}
	
	public void attachCursor(EngineSession connection)
	{
		source.attachCursor(connection);
		for (int i = 0; i < children.size(); i++)
		{
			TableQuery child = children.get(i);
			child.attachCursor(connection);
		}
	}
	
	/**
	 * Copy the values of this block's columns into the result at their
	 * table ordinals.
	 */
	final void fillColumns(Object[] result, RowAccessor row)
	{
		for (int i = 0; i < columns.size(); i++)
		{
			FieldMetadata column = getColumn(i);
			// RowAccessor positions follow this block's column order, while result is laid out by
			// table ordinal.
			result[tableInfo.getOrdinal(column.getName())] = row.getValue(i);
		}
	}
	
	public void detachCursor(EngineSession connection)
	{
		source.detachCursor(connection);
		for (int i = 0; i < children.size(); i++)
		{
			TableQuery child = children.get(i);
			child.detachCursor(connection);
		}
	}
}
