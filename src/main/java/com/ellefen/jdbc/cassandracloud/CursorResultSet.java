/*
 * Walks the rows of one statement result and writes each row into the statement's column holders,
 * from which column reads are then served. open binds the result, its metadata and the columns,
 * and must come before next; a type 3 result with updatability 1 is wrapped in a SessionNavigator
 * on the connection's session. close releases the navigator, by sending its close request when the
 * result properties mark it remote, and forgets the result.
 */
package com.ellefen.jdbc.cassandracloud;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.navigator.SessionNavigator;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.result.ResultMetaData;
import com.ellefen.cassandracloud.sql.result.ResultProperties;
import com.ellefen.jdbc.cassandrabase.BaseConnection;
import com.ellefen.jdbc.cassandrabase.BaseData;
import com.ellefen.jdbc.cassandrabase.ImplResultSet;

import java.sql.SQLException;

public class CursorResultSet extends ImplResultSet
{
	static String revision = "$Revision$";

	private Result result;
	private ResultMetaData resultMeta;
	private RowNavigator navigator;
	private int resultProperties;
	private int rowCount;
	private boolean started;
	private CloudColumn[] columns;
	CloudConnection connection;


	CursorResultSet(BaseConnection connection)
	{
		this.connection=(CloudConnection)connection.implConnection;
	}

	final void open(Result result,
					ResultMetaData resultMeta,
					CloudColumn[] columns)
	{
		this.result = result;
		this.resultMeta = resultMeta;
		this.columns = columns;
		this.navigator = result.getNavigator();

		if(((result.type==3)&&(result.updatability==1)))
		{
			this.navigator = new SessionNavigator(connection.session, this.navigator);
		}

		this.resultProperties = result.resultProperties;
	}

	@Override
	public void close()
		throws SQLException
	{
		super.close();

		try
		{
			if (ResultProperties.isRemote(resultProperties))
				connection.session.execute(navigator.getCloseRequest());
			else
				navigator.release();
		}
		catch (DriverException e)
		{
			throw connection.toSQLException(e);
		}

		result = null;
		navigator = null;
		columns = null;
		started = false;
		rowCount = 0;
	}

	@Override
	public int getKind()
	{
		return 2;
	}

	@Override
	public boolean next(int fetchSize) throws SQLException
	{
		Object row[];
		boolean nextRow = false;

		try
		{
			// next returns false before open and after close.
			if (this.result == null)
				return false;

			// The metadata is set on the navigator again before every step.
			navigator.setMetaData(resultMeta);

			nextRow = navigator.next();

			if (nextRow)
			{
				row = navigator.getCurrent();

				int numColumns = columns.length;

				for (int i=0; i < numColumns; i++)
					columns[i].valueSetter.setValue(row[i]);

				rowCount++;
			}
		}
		catch (DriverException e)
		{
			throw connection.toSQLException(e);
		}
		return nextRow;
	}

	@Override
	public BaseData getColumnData(	int index, 
									int finishIndex) throws SQLException
	{
		// index is 1-based.
		return columns[index - 1].data;
	}
}
