package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.RowData;
import com.ellefen.cassandracloud.adapter.metadata.ColumnSet;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.TableRef;

/**
 * A join query
 */
public class TableQuery extends QueryBlock 
{
	static String revision = "$Revision$";

	/** The columns metadata */
	private final ColumnSet metadata;

	/** 
	 * Table column count 
	 */
	int columnCount;

	/** 
	 * For each column defined in the metadata, this array holds the index
	 * of that column in the parent block, or -1 if it is not there.
	 */
	private int [] columnMap;

	public TableQuery(TableRef source, ColumnSet metadata)
	{
		super(source);
		this.metadata = metadata;
		// The column count is fixed at construction from the metadata, and columnMap is sized to
		// match it.
		this.columnCount = metadata.size();
		this.columnMap = new int[columnCount];
	}

	/**
	 * The copy shares the same columnMap array, so changes to the map show up in both instances.
	 */
	private TableQuery(TableQuery metadata)
	{
		super(metadata);
		this.metadata = metadata.metadata;
		this.columnCount = metadata.columnCount;
		this.columnMap = metadata.columnMap;
	}

	@Override
	protected TableQuery clone()
	{
		return new TableQuery(this);
	}

	public ColumnSet getMetadata() 
	{
		return metadata;
	}

	public int[] getColumnMap() 
	{
		return columnMap;
	}

	/**
	 * Fills columnMap against the root first, then selects the source's flagged fields, then
	 * recurses into the children with this block as their root.
	 */
	final void initFrom(QueryBlock root) throws DriverException 
	{

		for (int i = 0; i < columnCount; i++)
		{
			columnMap[i] = root.indexOfColumn(metadata.getColumn(i));
		}

		/*
		 * Record all the selected columns.
		 */
		int fieldCount = tableInfo.getFieldCount();

		/*
		 * The filter of the source is used as is.
		 */
		this.expression = source.getWhere();

		boolean [] selection = source.getSelectedFlags();
		for (int i = 0; i < fieldCount; i++)
		{
			FieldMetadata field = tableInfo.getField(i);
			if (! selection[i])
			{
				continue;
			}
			addColumn(field);
		}

		for (int i = 0; i < childCount(); i++)
		{
			TableQuery child = getChild(i);
			child.initFrom(this);
		}
	}

	/**
	 * A matching table returns true only when the name matches the first column and that column is
	 * not nullable; otherwise every child must report true.
	 */
	final boolean hasColumn(String cat, String schema, String name) 
	{
		if (getSource().findTable(cat, schema) != null)
		{
			ColumnSet metadata = getMetadata();
			if (name.equals(metadata.getFirstColumn().getName()))
			{
				return ! metadata.getColumnSpec().isNullable();
			}
		}

		int count = childCount();
		for (int i = 0; i < count; i++)
		{
			if (! getChild(i).hasColumn(cat, schema, name))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Update the map and recursively any mapping for any child selections.
	 */
	final QueryExpression buildExpression(QueryBlock root) 
		throws DriverException
	{
		/*
		 * Update the cross reference map.
		 */
		for (int i = 0; i < columnCount; i++)
		{
			columnMap[i] = root.indexOfColumn(metadata.getColumn(i));
			// When a column is missing from the root, and the parent holds the same metadata
			// column at position i, the parent's entry for that column is taken.
			if (-1 == columnMap[i])
			{
				TableQuery parent = (TableQuery) root;
				if (null != parent.getMetadata())
				{
					if (metadata.getColumn(i) == parent.getMetadata()
							.getColumn(i))
					{
						columnMap[i] = parent.getColumnMap()[i];
					}
				}
			}
		}

		int fieldCount = tableInfo.getFieldCount();
		MetadataBinder binder = new MetadataBinder(metadata);

		/*
		 * The filter of the source is bound to this table's metadata.
		 */
		QueryExpression expression = source.getWhere();
		if (expression != null)
		{
			// The source filter is cloned before binding, because binding rewrites nodes in place.
			expression = binder.bind(expression.clone());
		}

		/*
		 * For inner joins, add a condition on the join column.
		 */
		if (! root.getSource().isOuter())
		{
			ColumnRefNode column = new ColumnRefNode(metadata.getColumnSpec().getColumn());
			expression = QueryExpression.combineAnd(expression, new GroupNode(
					column));
		}

		boolean[] selection = source.getSelectedFlags();
		for (int i = 0; i < fieldCount; i++)
		{
			FieldMetadata field = tableInfo.getField(i);
			if (selection[i])
			{
				addColumn(field);
			}
		}

		// At least one column is selected, so a block is never left empty.
		if (columnCount() == 0)
		{
			/*
			 * Ensure at least one column is selected.
			 */
			addColumn(tableInfo.getField(0));
		}

		for (int i = 0; i < childCount(); i++)
		{
			TableQuery child = getChild(i);
			QueryExpression part = child.buildExpression(this);
			if (part != null)
			{
				expression = QueryExpression.combineAnd(expression, 
						binder.bind(part.clone()));
			}
		}

		return expression;
	}

	final ArrayEvalNode createRef(ValueCollector context,int index)
	throws DriverException
	{
		ArrayEvalNode result = null;

		MetadataBinder binder = new MetadataBinder(metadata);
		// An index past this block's own columns is shifted into the children's range; for example
		// with 3 own columns and child totals of 2 and 4, index 6 becomes child 2, local index 1.
		if (index >= columnCount())
		{
			index -= columnCount();
			for (int i = 0; i < childCount(); i++)
			{
				TableQuery join = getChild(i);
				int totalCount = join.totalColumns();
				if (index < totalCount)
				{
					result = (ArrayEvalNode) binder.bind(join.createRef(context,index));
					break;
				}
				index -= totalCount;
			}
		}
		else
		{
			FieldMetadata column = getColumn(index);
			result = (ArrayEvalNode) binder.bind(new ArrayEvalNode(
					new ColumnRefNode(column), context));
		}
		return result;
	}

	public void fillRow(EngineSession connection, RowData row, 
			Object[] keyValues)
	{
		Object[] values = new Object[tableInfo.getFieldCount()];
		fillColumns(values, row);

		/*
		 * Fill in the key values passed from the parent.
		 */
		FieldMetadata[] keyColumns = tableInfo.getKeyFields();
		for (int i = 0; i < keyValues.length; i++)
		{
			values[tableInfo.getOrdinal(keyColumns[i].getName())] = 
				keyValues[i];
		}

		// Key values are written after the columns, so they overwrite any column values at the
		// same ordinals.
		source.fetch(connection, values, true);

		for (int i = 0; i < childCount(); i++)
		{
			RowData slice = row.getRowData(i);
			if (slice != null)
			{
				TableQuery join = getChild(i);
				int[] childMap = join.columnMap;
				keyValues = new Object[childMap.length];
				for (int j = 0; j < childMap.length; j++)
				{
					// childMap entries are treated as valid indexes here; an entry of -1 would
					// fail in getColumn.
					FieldMetadata r = getColumn(childMap[j]);
					keyValues[j] = values[tableInfo.getOrdinal(r.getName())];
				}
				join.fillRow(connection, slice, keyValues);
			}
		}
	}

	public void populate(RowData row)
	{
		source.resetValues();

		for (int i = 0; i < childCount(); i++)
		{
			RowData slice = row.getRowData(i);
			if (slice != null)
			{
				TableQuery join = getChild(i);
				join.populate(slice);
			}
		}
	}
}
