/*
 * Holds one sort expression as its single child, along with descending and nulls-last flags.
 * evaluate passes through to that child. resolve rejects aggregates and checks that any collation
 * sits on a string type. The node can render itself as an ORDER BY clause or as an indented
 * description.
 */
package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;

/**
 * An ORDER BY item that wraps a single expression and may be marked descending.
 * 
 * 
 */
public class OrderByNode extends Expression
{
	private boolean descending;
	private boolean nullsLast;

	OrderByNode(Expression re)
	{
		super(94);
		children = new Expression[1];
		children[0] = re;
		collateSpec = re.collateSpec; // move collateSpec up one level
		// Clearing it on the child lets toSql print the collation once, after the sort expression.
		re.collateSpec = null;
	}

	final void setDescending()
	{
		descending = true;
	}

	public boolean isDescending()
	{
		return descending;
	}

	final void setNullsLast(boolean nullsLast)
	{
		this.nullsLast = nullsLast;
	}

	final boolean isNullsLast()
	{
		return nullsLast;
	}

	@Override
	public Object evaluate(EngineSession c)
	{
		return children[0].evaluate(c);
	}

	@Override
	public void resolve(EngineSession c, Expression query)
	{
		children[0].resolve(c, query);
		// The child is resolved before this check, and an aggregate sort key is rejected with
		// error 5567.
		if (children[0].isAggregate())
			throw ErrorCheck.error(5567);
		dataType = (children[0]).dataType;
		// A collation on a non-string type fails with error 4650, naming the collation.
		if (collateSpec != null && !dataType.isString())
			throw ErrorCheck.error(4650, collateSpec.getCollation().name);
	}

	@Override
	public String toSql()
	{
		StringBuffer b = new StringBuffer();
		b.append("ORDER").append(' ').append("BY").append(' ');
		// A column reference is printed from its own text, and any other expression is regenerated
		// with toSql.
		if (children[0].columnRef != null) {
			b.append(children[0].columnRef.text);
		} else {
			b.append(children[0].toSql());
		}
		if (collateSpec != null)
		{
			b.append(' ').append(collateSpec.getCollation().toSql());
		}
		if (descending)
		{
			b.append(' ').append("DESC");
		}
		return b.toString();
	}

	@Override
	protected String describe(EngineSession c, int level)
	{
		StringBuffer sb = new StringBuffer();

		sb.append(firstChild().describe(c, level));
		// DESC
		if (descending)
		{
			for (int i = 0; i < level; ++i)
				sb.append(' ');
			sb.append("DESC").append('\n');
		}
		return sb.toString();
	}
}
