/*
 * Runs SQL for the cassandracloud driver through the connection's session. prepare sends a prepare
 * request and keeps the statement handle, the parameter types and flags, and the result columns.
 * execute then sends either an execute request bound to that handle or a direct request with the
 * SQL text. readRow turns the parameter rows in the base statement's batch list into engine
 * values, both for single executes and for executeBatch. After each session call, collectWarnings
 * unpacks the chained results into warnings, errors, a parameter result and extra data results,
 * and CursorResultSet serves rows from currentResult through the column holders built by
 * buildColumns.
 */
package com.ellefen.jdbc.cassandracloud;

import com.ellefen.cassandracloud.sql.DateTimeUtil;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.map.ValueFactory;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.result.ResultMetaData;
import com.ellefen.cassandracloud.sql.types.BytesValue;
import com.ellefen.cassandracloud.sql.types.DataType;
import com.ellefen.cassandracloud.sql.types.TimeValue;
import com.ellefen.cassandracloud.sql.types.TimestampValue;
import com.ellefen.jdbc.cassandrabase.BaseCharacterData;
import com.ellefen.jdbc.cassandrabase.BaseData;
import com.ellefen.jdbc.cassandrabase.BaseTimestamp;
import com.ellefen.jdbc.cassandrabase.ColumnDescriptor;
import com.ellefen.jdbc.cassandrabase.ColumnInfo;
import com.ellefen.jdbc.cassandrabase.ColumnList;
import com.ellefen.jdbc.cassandrabase.ImplResultSet;
import com.ellefen.jdbc.cassandrabase.ImplStatement;
import com.ellefen.jdbc.cassandrabase.ParameterSet;
import com.ellefen.jdbc.cassandrabase.ParameterValue;
import com.ellefen.jdbc.cassandrabase.ParsedStatement;
import com.ellefen.jdbc.cassandrabase.RowArrayResultSet;
import com.ellefen.jdbc.cassandrabase.StatementContext;
import com.ellefen.jdbc.cassandrabase.ValueConversion;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Statement implementation specific to cassandracloud.
 */
public class CloudStatement extends ImplStatement
{
	static String revision = "$Revision$";

	/**
	 * Mode passed with setStatement requests: MODE_BATCH when the base statement is in batch mode,
	 * otherwise MODE_QUERY.
	 */
	static final int MODE_BATCH=1;
	static final int MODE_QUERY=2;

	/**
	 * Associated connection.
	 */  
	CloudConnection connection;

	/**
	 * Closed flag.
	 */  
	private boolean closed;

	/**
	 * Latest reply from the session. prepare, execute and executeBatch replace it; result set
	 * creation, getUpdateCount and fetchOutParams read it.
	 */
	protected Result currentResult;
	/**
	 * Batch result
	 */
	protected Result batchResult;

	/**
	 * Update counts from batch request.
	 */
	private int batchCounts[];
	/**
	 * State handed out once by consumeState: execute sets 2 when its final result holds data and 3
	 * when it does not, and each consumeState call resets it to 1.
	 */
	private int resultState=0;
	/**
	 * Current result handle
	 */
	protected long resultHandle;

	/**
	 * Update count reported by the prepare reply.
	 */
	int updateCount;
	ResultMetaData resultMeta;
	/**
	 * Parameter metadata from the prepare reply; its types become columnMeta, its flags become
	 * columnTypes, and its column names name the parameters in describeColumns.
	 */
	ResultMetaData parameterMeta;
	/**
	 * Parameter types, one per parameter. readRow sizes each row by this length and picks a
	 * conversion by each entry's typeCode.
	 */
	DataType columnMeta[];

	/**
	 * Per-parameter flags from the prepare reply, copied into ColumnInfo.flags by describeColumns.
	 */
	byte columnTypes[];
	long lengths[];
	/**
	 * Set by prepare when any parameter type is a LOB.
	 */
	boolean hasStreams;
	/**
	 * Taken from the prepare reply's resultProperties and passed as the fetch size on executes
	 * that use the prepared handle.
	 */
	int fetchSize;
	/**
	 * Updatability sent with every execute request. It is 1 only for statement type 1 when the
	 * connection's cursor mode is non-zero and the schema does not start with INFORMATION_SCHEMA;
	 * otherwise it is 0.
	 */
	int cursorType;
	protected boolean autoCommit;
	protected Result firstResult;
	protected Result lastResult;
	private String columnNames[];
	private int statementType;
	/**
	 * Chained result of type 20 found by collectWarnings, and the source for getParameterMeta and
	 * getBatchRows; it is cleared at the start of each collection.
	 */
	private Result parameterResult;
	/**
	 * Parameter columns built once from parameterResult by getParameterMeta; later calls return
	 * this same list until close.
	 */
	private ColumnList metaCache;
	private BaseData cachedRows[][]=null;
	/**
	 * Column holders for the current data result. Every CursorResultSet opened by copy or
	 * copyStateTo writes fetched rows into these same objects.
	 */
	CloudColumn resultColumns[];
	/**
	 * Head of the chain of type 2 results gathered by collectWarnings; executeBatch turns this
	 * chain into its exception chain.
	 */
	Result errorResults;


	CloudStatement(CloudConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * Releases the server handle first, then drops every reference and marks the statement closed
	 * even when the release failed; that failure is rethrown only after cleanup. A second call
	 * returns at once.
	 */
	@Override
	public void close() throws SQLException
	{
		if (closed)
			return;

		SQLException firstEx = null;

		if (resultHandle != 0)
			try
			{
				releaseHandle();
			}
			catch (SQLException ex)
			{
				firstEx = ex;
			}

		this.batchResult = null;
		this.currentResult = null;
		this.connection = null;
		this.columnMeta = null;
		this.columnTypes = null;
		this.columnNames = null;
		this.lastResult=null;
		this.firstResult=null;
		this.parameterResult=null;
		this.metaCache=null;
		this.cachedRows=null;
		closed = true;
		if (firstEx != null)
			throw firstEx;
	}

	/**
	 * Sends a close request for the handle unless the session is already closed. The handle is
	 * zeroed in every case, so a failed release is not tried again by close.
	 */
	final void releaseHandle() throws SQLException
	{
		if (resultHandle != 0)
		{
			try
			{
				if (!connection.sessionClosed)
				{
					try
					{
						connection.session.execute(
							Result.closeRequest(resultHandle));
						// Warnings raised by the close request are moved into this statement's
						// warning holder.
						connection.fetchWarnings(super.warningHolder);
					}
					catch (DriverException e)
					{
						resultHandle = 0;
						throw connection.toSQLException(e);
					}
				}
			}
			finally
			{
				resultHandle = 0;
			}
		}
	}

	/**
	 * Returns null when the connection does not support cursor names or when the session lookup
	 * throws; the exception is discarded.
	 */
	@Override
	public String getCursorName()
	{
		String cursor = null;
		if (connection.supportsCursorName())
			try { cursor = connection.session.getCursorName(); }
			catch (Exception ignored){}

		return cursor;
	}

	/**
	 * Fills description with one ColumnInfo per parameter from the prepare metadata, so prepare
	 * must have run first. Positions are 0-based here.
	 */
	@Override
	public void describeColumns(ParameterSet description) throws SQLException
	{
		int numCols = columnMeta.length;

		for (int i=0; i<numCols; i++)
		{
			ColumnInfo column;

			column = new ColumnInfo();
			DataType columnMetaInstance=columnMeta[i];
			int columnType = columnMetaInstance.getJdbcType();

			column.typeName = columnMetaInstance.getTypeName();
			column.setType(columnType);
			column.flags = columnTypes[i];
			column.name = parameterMeta.columnNames[i];
			column.scale = columnMetaInstance.getScale();
			column.displaySize = columnMetaInstance.getDisplaySize();
			column.radix = columnMetaInstance.getRadix();
			column.collation = columnMetaInstance.getCollation();

			int refOid = columnMetaInstance.getUserTypeId();

			// A user type id other than 0 replaces the built-in type name with the connection's
			// name for that user type.
			if (refOid != 0)
				column.typeName =
					connection.getUserTypeName(refOid);

			description.setColumn(i, column);
		}
	}

	/**
	 * When the base statement asks for parameter description and params is not null, VARCHAR
	 * parameters take their scale and precision from the current result's type at the same
	 * position, and params itself is returned. Otherwise a new list of this statement's result
	 * columns is returned.
	 */
	@Override
	public ColumnList bindParameters(ColumnList params) throws SQLException
	{
		if ((super.describeParameters!=0)&&
			(params!=null))
		{
			// This reads currentResult, so a prepare or execute must have set it.
			ResultMetaData resultColumnMeta=getCurrentResult().metaData;
			int parameterCount=params.getCount(1);
			for(int i=0;i<parameterCount;i++)
			{
				// ColumnList positions are 1-based, while the metadata arrays are 0-based.
				ColumnDescriptor param=params.getColumn(i+1);
				if(param.type==java.sql.Types.VARCHAR)
				{
					//transfer precision and scale
					DataType columnMetaInstance=resultColumnMeta.types[i];
					param.scale=columnMetaInstance.getScale();
					param.precision=columnMetaInstance.getPrecision();
				}
			}
			return params;
		}
		// parameters not described: build them from the result columns
		ColumnList resultParams=new ColumnList();
		for(int i=0;i<resultColumns.length;i++)
		{
			resultParams.add(resultColumns[i]);
		}
		return resultParams;
	}

	private final Result getCurrentResult()
	{
		return currentResult;
	}

	/**
	 * Builds one CloudColumn per result column, copying label, origin, writability, nullability
	 * and type details, and gives each column a data holder matched to its JDBC type. If the type
	 * has a user type id other than 0, the connection's name for that user type is used. A JDBC
	 * type not listed in the switch raises the exception numbered 6033.
	 */
	private final CloudColumn[] buildColumns(ResultMetaData meta) throws SQLException
	{
		int numCols = meta.getColumnCount();
		CloudColumn columns[] = new CloudColumn[numCols];

		for (int i = 0; i < numCols; i++)
		{
			DataType columnMetaInstance=meta.types[i];
			CloudColumn column = new CloudColumn(columnMetaInstance.getJdbcType());

			column.label = meta.columnLabels[i];// display name
			column.catalogName = meta.columnProperties[i].getCatalogName(); // catalog
			column.databaseName = meta.columnProperties[i].getDatabaseName(); // db
			// Schema name is always the empty string, whatever the metadata holds.
			column.schemaName = ""; // schema
			column.tableName = meta.columnProperties[i].getTableName(); // table

			int refOid = columnMetaInstance.getUserTypeId();

			if (refOid != 0)
			{
				column.typeName = connection.getUserTypeName(refOid);
			}
			else
			{
				column.typeName = columnMetaInstance.getTypeName();
			}

			column.writable = meta.columnProperties[i].isWritable(); // writable
			column.readOnly = !column.writable; // readOnly
			column.nullability = meta.columnProperties[i].getNullability(); // nullable
			column.caseSensitive = meta.columnProperties[i].isCaseSensitive(); // caseSensitive
			column.precision = columnMetaInstance.getPrecision();
			column.scale = columnMetaInstance.getScale();
			column.displaySize = columnMetaInstance.getDisplaySize();
			column.collation = columnMetaInstance.getCollation();
			// autoIncrement is true only when the type has an identity and that identity is
			// generated.
			column.autoIncrement = (columnMetaInstance.hasIdentity() ?
						columnMetaInstance.getIdentity().isGenerated() : false);

			column.nullableMode = (meta.columnProperties[i].isNullable() ?
							4 :
							1);

			switch (column.type)
			{
				case Types.BIT:
					column.internalType = 61;
					column.data = new BitData(connection.baseConnection);
					break;
				case Types.TINYINT:
				case Types.INTEGER:
				case Types.SMALLINT:
					column.internalType = 52;
					column.data = new IntegerData(connection.baseConnection);
					break;
				case Types.BIGINT:
					column.internalType = 56;
					column.data = new BigIntData(connection.baseConnection);
					break;
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
					column.internalType = 57;
					column.data = new BinaryData(connection.baseConnection);
					break;
				case Types.LONGVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
					column.internalType = 51;
					column.data = new StringData(connection.baseConnection);
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					column.internalType = 55;
					column.data = new DecimalData(connection.baseConnection);
					break;
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					column.internalType = 53;
					column.data = new DoubleData(connection.baseConnection, column.type);
					break;
				case Types.BOOLEAN:
					column.internalType = 54;
					column.data = new BooleanData(connection.baseConnection);
					break;
				case Types.DATE:
					column.internalType = 58;
					column.data = new DateData(connection.baseConnection);
					break;
				case Types.TIME:
					column.internalType = 59;
					column.data = new TimeData(connection.baseConnection);
					break;
				case Types.TIMESTAMP:
					column.internalType = 60;
					column.data = new TimestampData(connection.baseConnection, column.displaySize);
					break;
				default:
					throw connection.exceptions.createException(6033);
			}
			// The holder also serves as the column's valueSetter, so values pushed in by
			// CursorResultSet.next land in the same object that getColumnData returns. Each holder
			// created above must implement ColumnValueSetter, or this cast throws.
			column.valueSetter =
				(ColumnValueSetter)column.data;
			columns[i] = column;
		}
		return columns;
	}

	//jdbc methods
	@Override
	public void prepare() throws SQLException
	{
		sendPrepareRequest(
			super.parsedSql.getSql());
	}

	/**
	 * Sends a prepare request carrying the SQL, maxRows and the batch mode. A driver failure or a
	 * reply of type 2 becomes an SQLException. On success the reply's statement id becomes
	 * resultHandle, and the update count, the result columns (only when the reply has result
	 * metadata), the parameter types, the parameter flags and the fetch size are stored.
	 */
	private final void sendPrepareRequest(String queryToExecute) throws SQLException
	{
		Result query=null;

		int offset = 0;
		int limit = 0;
		int flags = 0;

		// Cleared first so that a failed prepare leaves no stale reply behind.
		currentResult = null;

		query = Result.newPrepareRequest();
		query.setStatement(queryToExecute,
									super.maxRows,
									offset,
									0,
									limit,
									flags,
									super.batchMode ? MODE_BATCH : MODE_QUERY,
									null, null);

		try
		{
			currentResult = connection.session.execute(query);
			connection.fetchWarnings(super.warningHolder);
			if(currentResult.getType()==2)
			{
				throw connection.toSQLException(currentResult);
			}
		}
		catch (DriverException e)
		{
			throw connection.toSQLException(e);
		}

		//pickup the result columns
		resultHandle = currentResult.getStatementId();
		updateCount = currentResult.getStatementUpdateCount();
		resultMeta = currentResult.metaData;
		if(resultMeta!=null)
			resultColumns = buildColumns(resultMeta);
		parameterMeta = currentResult.parameterMetaData;

		columnMeta = parameterMeta.getTypes();
		columnTypes = parameterMeta.columnFlags;
		fetchSize = currentResult.resultProperties;

		int numCols = parameterMeta.getColumnCount();

		lengths = new long[numCols];
		// The scan stops at the first LOB parameter.
		for (int i = 0; i < numCols; i++)
		{
			if (columnMeta[i].isLob())
			{
				hasStreams = true;
				break;
			}
		}


	}

	/**
	 * Reports true regardless of the statement's kind.
	 */
	@Override
	public boolean hasResultSet()
	{
		return true;
	}

	/**
	 * Sends every batched parameter row in one execute request against the prepared handle and
	 * records one update count per row. Statement type 1 is refused with the exception numbered
	 * 6053.
	 */
	@Override
	public void executeBatch() throws SQLException, BatchUpdateException
	{
		if(statementType==1)
		{
			throw connection.exceptions.createException(6053);
		}

		// Counts start as SUCCESS_NO_INFO, one per batched row, and are overwritten by the counts
		// in the reply.
		batchCounts = new int[super.batchParameters==null ? 0 : super.batchParameters.size()];
		for(int i= 0;i<batchCounts.length;i++)
			batchCounts[i]=java.sql.Statement.SUCCESS_NO_INFO;

		// The batch request is built on the first call and reused on later calls.
		if(batchResult==null)
		{
			batchResult=
				Result.newExecuteRequest(columnMeta, resultHandle);

			batchResult.initBatch();
		}

		int rowCount=super.batchParameters==null ? 0 : super.batchParameters.size();
		Object row[];

		for (int i = 0; i < rowCount; i++)
		{
			row = readRow(i);
			batchResult.addBatch(row);
		}

		batchResult.getNavigator().size();

		try
		{
			currentResult = connection.session.execute(batchResult);
		}
		catch (DriverException e)
		{
			throw connection.toSQLException(e);
		}
		finally
		{
			// Runs even when the send fails, so this reply's warnings and errors are gathered and
			// the request's navigator is reset before the next batch.
			collectWarnings();
			batchResult.getNavigator().reset();
		}


		int numUpdates;

		if((currentResult).isError())
		{
			throw connection.toSQLException(currentResult);
		}
		else
		{
			RowNavigator nav=
				currentResult.getNavigator();
			numUpdates = nav.size();

			int batchUpdates[]=
				new int[numUpdates];
			int batchErrors=0;

			for (int i = 0; i < batchUpdates.length; i++)
			{
				row = (Object[])nav.nextRow();
				// Each reply row carries its update count as an Integer in its first field. Counts
				// beyond the number of sent rows go only into batchUpdates.
				batchUpdates[i]=(Integer)row[0];
				if(i<batchCounts.length)
					batchCounts[i]=batchUpdates[i];

				if(batchUpdates[i]==java.sql.Statement.EXECUTE_FAILED)
					batchErrors++;
			}
			if(batchErrors>0)
			{
				SQLException lastException;
				if(errorResults==null)
				{
					// Without chained errors, the exception carries batchUpdates, the reply's own
					// counts, rather than batchCounts.
					throw new BatchUpdateException(batchUpdates);
				}
				else
				{
					// The error chain is unlinked into a list, head first.
					ArrayList errors=new ArrayList();
					errors.add(errorResults);
					Result nextError=errorResults;
					while(nextError.getChainedResult()!=null)
					{
						nextError=nextError.unlinkChainedResult();
						errors.add(nextError);
					}

					lastException=null;
					SQLException nextException;
					Result error;
					// The list is walked backwards so each SQLException links to the errors after
					// it. The head error becomes the BatchUpdateException, with message 6001
					// wrapping its text, and the rest hang off it as next exceptions. For example,
					// with errors A, B and C, C is built first, then B with next C, then the
					// thrown exception for A with next B.
					for(int i=errors.size()-1;i>=0;i--)
					{
						error=(Result)errors.get(i);
						if(i==0)
						{
							String errorText=
								error.getMessage();

							BatchUpdateException bue =
								new BatchUpdateException(
										connection.exceptions.getMessages().getMessage(6001,
														new String[]{errorText},
														true),
										error.getSqlState(),
										error.getErrorCode(),
										batchCounts);

							if(lastException!=null)
							{
								bue.setNextException(lastException);
							}
							throw bue;
						}
						else
						{
							nextException=connection.toSQLException(error);
							if(lastException!=null)
								nextException.setNextException(lastException);
							lastException=nextException;
						}
					}
				}
			}
		}
	}

	/**
	 * Collect warnings and repack ResultSets
	 */
	final void collectWarnings() throws SQLException
	{
		// parameterResult and errorResults are reset on every call, so they describe only the
		// latest reply.
		this.parameterResult=null;

		Result nextWarning;
		this.errorResults=null;

		if(this.currentResult==null)
		{
			return;
		}

		nextWarning=this.currentResult;
		// Unlinks every chained result. Type 19 becomes a statement warning, type 2 is chained
		// into errorResults, type 20 becomes parameterResult, and type 3 is chained back onto
		// currentResult; any other type is dropped.
		while(nextWarning.getChainedResult()!=null)
		{
			nextWarning=nextWarning.unlinkChainedResult();
			if(nextWarning.getType()==19)
			{
				String sqlText=nextWarning.getMessage();
				String sqlState=nextWarning.getSqlState();
				int sqlCode=nextWarning.getErrorCode();
				// Each server warning is added as message 6001 wrapping the server text, keeping
				// its SQL state and error code.
				super.warningHolder.addWarning(
						6001,
						new String[]{sqlText},
						sqlState,
						sqlCode);
			}
			else if(nextWarning.getType()==2)
			{
				if(this.errorResults!=null)
					this.errorResults.addChainedResult(nextWarning);
				else
					this.errorResults=nextWarning;
			}
			else if(nextWarning.getType()==20)
			{
				this.parameterResult=nextWarning;
			}
			else if(nextWarning.getType()==3)
			{
				this.currentResult.addChainedResult(nextWarning);
			}
		}
	}

	/**
	 * Returns the array itself, which is null before the first executeBatch.
	 */
	@Override
	public int []getBatchCounts() 
	{
		return batchCounts;
	}

	@Override
	public void setStatement(ParsedStatement statement) throws SQLException
	{
		super.setStatement(statement);
		this.statementType=statement.getStatementType();
		if ((this.statementType == 1)
			&&
			(connection.getCursorMode() != 0))
		{
			String userSchema = statement.getSchemaName(connection.baseConnection);
			this.cursorType = 1;
			if ((userSchema != null)
				&& 
				userSchema.startsWith("INFORMATION_SCHEMA"))
				this.cursorType = 0;

		}
		else
			this.cursorType = 0;
	}

	/**
	 * Uses the prepared handle when one exists, binding only the first parameter row; otherwise it
	 * sends the SQL text directly with the connection's cursor mode as flags. A type 43 reply has
	 * its out values copied into the out parameters, and if it chains another result, that result
	 * becomes current. resultState then records whether the final result holds data.
	 */
	@Override
	public void execute() throws SQLException
	{
		Result query;

		currentResult = null;
		int flags = connection.getCursorMode();
		int offset = 0;
		int limit = 0;

		if (resultHandle != 0)
		{
			query = Result.newExecuteRequest(columnMeta, resultHandle);
			// readRow(0) needs at least one parameter set in the batch list.
			query.setParameters(readRow(0),
									super.maxRows,
									flags,
									fetchSize,
									offset);
		}
		else
		{
			query = Result.newExecuteDirectRequest();
			query.setStatement(super.parsedSql.getSql(),
										super.maxRows,
										flags,
										0,
										offset,
										limit,
										super.batchMode ? MODE_BATCH : MODE_QUERY,
										null, null);
		}

		query.updatability = this.cursorType;
		try
		{
			currentResult = connection.session.execute(query);
		}
		catch (DriverException e)
		{
			throw connection.toSQLException(e);
		}
		finally
		{
			// Runs even when the send throws; after a driver failure currentResult is still null,
			// so collection returns at once.
			collectWarnings();
		}

		// A reply of type 2 is turned into an SQLException only after its warnings have been
		// gathered.
		if (currentResult.type == 2)
			throw connection.toSQLException(currentResult);

		if (currentResult.type == 43)
		{
			fetchOutParams();

			Result nextResult=currentResult.getChainedResult();
			if(nextResult!=null)
			{
				currentResult=nextResult;
				this.resultMeta = currentResult.metaData;
				if((currentResult.isData())
					&&
					(resultMeta!=null)
				  &&((resultHandle!=0)))
				{
					this.resultColumns = buildColumns(
										resultMeta);
				}
			}
		}
		if(currentResult.isData())
		{
			resultState=2;
			// With a prepared handle the columns were already built in prepare or above; a direct
			// execute builds them from this result.
			if(resultHandle==0)
			{
				resultColumns=
					buildColumns(currentResult.metaData);
			}
		}
		else
			resultState=3;
	}

	/**
	 * Converts the batched parameters at the given position into engine values.
	 */
	private final Object[] readRow(int position) throws SQLException
	{
		// Builds one engine value per parameter, reading parameter pos+1 because ParameterSet
		// positions are 1-based. Null parameters stay null whatever their type, and types not
		// listed in the switch pass the raw object through.
		Object result[] =
			new Object[columnMeta.length];

		int numColumns=columnMeta.length;

		ParameterSet rowData = super.batchParameters.elementAt(position);

		ParameterValue param;

		for (int pos = 0; pos < numColumns; pos++)
		{
			param = rowData.getParameter(pos + 1);

			Object parmVal;
			if (param.isNull())
			{
				parmVal = null;
			}
			else
			{
				switch (columnMeta[pos].typeCode)
				{
					case Types.TINYINT:
					case Types.INTEGER:
					case Types.SMALLINT:
						parmVal = ValueFactory.valueOf(
										param.getInt(connection.exceptions));
						break;

					case Types.LONGVARBINARY:
					case 60:
					case 61:
						{
							// The whole byte array is read, with Integer.MAX_VALUE as the length
							// limit.
							byte bytes[]=param.getBytes(Integer.MAX_VALUE, connection.exceptions);
							parmVal =new BytesValue(bytes, true);
							break;
						}

					case Types.LONGVARCHAR:
					case Types.CHAR:
					case Types.VARCHAR:
						{
							String text;
							// Parameters whose data type is 18 are read through BaseCharacterData
							// with Boolean false as the last argument; all others use getString.
							if (param.getDataType() == 18)
							{
								text =
									((BaseCharacterData)param.getData()
										).getString(Integer.MAX_VALUE,
											connection.exceptions,
											Boolean.valueOf(false));
							}
							else
							{
								text = param.getString(Integer.MAX_VALUE, connection.exceptions);
							}
							parmVal = ValueFactory.valueOf(text);
							break;
						}

					case Types.NUMERIC:
					case Types.DECIMAL:
						parmVal = ValueFactory.valueOf(
										param.getBigDecimal(connection.exceptions));
						break;

					case Types.FLOAT:
					case Types.REAL:
					case Types.DOUBLE:
						// The double is passed as its bit pattern from Double.doubleToLongBits.
						parmVal =
							ValueFactory.fromDoubleBits(Double.
											doubleToLongBits(
												param.getDouble(connection.exceptions)));
						break;

					case Types.BOOLEAN:
						parmVal = ValueFactory.valueOf(
										param.getBoolean(connection.exceptions));
						break;

					case 25:
						parmVal = ValueFactory.valueOf(
										param.getLong(connection.exceptions));
						break;

					// Dates are sent as a TimestampValue in whole seconds. Wire type 11 uses the
					// timestamp's millis, 13 uses the timestamp data's millis set on the
					// connection calendar, 10 goes through DateTimeUtil with that calendar, and
					// any other type uses getDate with the calendar. For example, 86400500 ms
					// becomes 86400 seconds.
					case Types.DATE:
						{
							long ts;
							BaseData reference=param.getData();
							int wireType=reference.getDataType();
							if(wireType==11)
							{
								ts=reference.getTimestamp().getTime();
								parmVal=new TimestampValue(ts/1000l, 0, 0);
							}
							else if(wireType==13)
							{
								long millis=param.getTimestampData(connection.exceptions).getMillis();
								Calendar calendar = connection.getCalendar();
								calendar.setTimeInMillis(millis);
								ts=calendar.getTimeInMillis();
								parmVal=new TimestampValue(ts/1000l, 0, 0);
							}
							else if(wireType==10)
							{
								try
								{
									parmVal = DateTimeUtil.toDateValue(reference.getObject(-1, connection.exceptions), connection.getCalendar());
								}
								catch (DriverException e)
								{
									throw connection.toSQLException(e);
								}
							}
							else
							{
								ts=param.getDate(connection.getCalendar(), connection.exceptions).getTime();
								parmVal=new TimestampValue(ts/1000l, 0, 0);
							}
							break;
						}

					 // A time becomes seconds since midnight in the connection calendar, plus
					 // nanoseconds. For example, 13:05:09 gives 13*3600 + 5*60 + 9 = 47109
					 // seconds. Only the wire type 13 path carries nanoseconds; the others send 0.
					 case Types.TIME:
						 {
							int nanos = 0;
							int timeSeconds;
							java.sql.Time theTime;
							BaseTimestamp theMillis=null;
							BaseData reference=param.getData();
							int wireType=reference.getDataType();
							if(wireType==12)
							{
								theTime=reference.getTime();
							}
							else if((!param.isNull())&&(wireType==13))
							{
								theMillis=reference.getTimestampData();
								java.util.Calendar calendar = connection.getCalendar();
								calendar.setTimeInMillis(theMillis.getMillis());
								int hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
								int minute = calendar.get(java.util.Calendar.MINUTE);
								int second = calendar.get(java.util.Calendar.SECOND);
								// Only the hour, minute and second are kept, on a cleared
								// calendar; the nanoseconds of the source are carried separately
								// in nanos.
								calendar.clear();
								calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
								calendar.set(java.util.Calendar.MINUTE, minute);
								calendar.set(java.util.Calendar.SECOND, second);
								theTime = new java.sql.Time(calendar.getTimeInMillis());
								nanos=theMillis.getNanos();
							}
							else
							{
								theTime=param.getTime(connection.exceptions);
							}

							long timestamp=theTime.getTime();

							java.util.Calendar calendar = connection.getCalendar();
							calendar.setTimeInMillis(timestamp);
							int h = calendar.get(java.util.Calendar.HOUR_OF_DAY);
							int m = calendar.get(java.util.Calendar.MINUTE);
							int s = calendar.get(java.util.Calendar.SECOND);
							timeSeconds=(h*3600)+(m*60)+s;
							parmVal=new TimeValue(timeSeconds, nanos,0);
							break;
						}

					 case Types.TIMESTAMP:
						{
							BaseData theObject=param.getData();
							int wireType=theObject.getDataType();
							long timeMilliseconds;
							int nanos;
							if(wireType==12)
							{
								timeMilliseconds=theObject.getTime().getTime();
								nanos=0;
							}
							else if(wireType==11)
							{
								timeMilliseconds=theObject.getTimestamp().getTime();
								nanos=theObject.getTimestamp().getNanos();
							}
							else
							{
								BaseTimestamp timestamp=param.getTimestampData(connection.exceptions);
								timeMilliseconds=timestamp.getMillis();
								nanos=timestamp.getNanos();
							}
							// Milliseconds are truncated to whole seconds and the fraction of the
							// second travels as nanoseconds; a time passes none.
							parmVal=new TimestampValue(timeMilliseconds/1000l, nanos, 0);
							break;
						}

					default:
						parmVal = param.getObject();
				}
			}
			result[pos] = parmVal;
		}
		return result;
	}

	/**
	 * Opens the given result set over the current result and the shared resultColumns; copyTo must
	 * be a CursorResultSet, or the cast throws.
	 */
	@Override
	public void copyStateTo(ImplResultSet copyTo) throws SQLException
	{
		CursorResultSet dst = (CursorResultSet)copyTo;
		Result result=currentResult;
		dst.open(result,
				result.metaData,
				resultColumns);

	}

	/**
	 * Creates a fresh CursorResultSet on the base connection and opens it exactly as copyStateTo
	 * does.
	 */
	@Override
	public ImplResultSet copy() throws SQLException
	{
		CursorResultSet nextPage = new CursorResultSet(
			connection.baseConnection);
		Result result=currentResult;
		nextPage.open(result,
				result.metaData,
				resultColumns);

		return nextPage;
	}

	/**
	 * Returns the state left by the last execute and sets it to 1, so a second call without a new
	 * execute returns 1.
	 */
	@Override
	public int consumeState()
		throws SQLException
	{
		int returnValue=this.resultState;
		this.resultState = 1;
		return returnValue;
	}

	/**
	 * Returns -1 when there is no result or when the current result holds data.
	 */
	@Override
	public int getUpdateCount() throws SQLException
	{
		int result = -1;
		if ((currentResult != null)
			&&
			 !currentResult.isData())
		{
			result = currentResult.getUpdateCount();
		}
		return result;
	}

	/**
	 * Returns null when nothing is cached and no type 20 result was collected. Once built, the
	 * cache is kept until close, even if a later execute collects a new parameter result.
	 */
	@Override
	public ColumnList getParameterMeta() throws SQLException
	{
		if((metaCache==null)&&(this.parameterResult!=null))
		{
			CloudColumn parameterResultColumns[] =
				buildColumns(parameterResult.metaData);
		
			int numParams=parameterResultColumns.length;

			ColumnList metaData=
				new ColumnList();
		
			for (int i = 0; i < numParams; i++)
			{
				metaData.add(parameterResultColumns[i]);
			}
			metaCache=metaData;
		}
		return metaCache;
	}

	/**
	 * Only in batch mode with a parameter result: copies every row of that result into BaseData
	 * wrappers, using the connection's default conversion, and serves them as a RowArrayResultSet.
	 * Otherwise it returns null. The copy walks the navigator forward to its end.
	 */
	@Override
	public ImplResultSet getBatchRows() throws SQLException
	{
		if((super.batchMode)&&(this.parameterResult!=null))
		{
			int columnCount=parameterResult.metaData.getColumnCount();
			RowNavigator nav=parameterResult.navigator;
			cachedRows=new BaseData[nav.size()][columnCount];
			int rowNumber=0;
			while(nav.next())
			{
				Object[] row=nav.getCurrent();
				for(int i=0;i<columnCount;i++)
				{
					Object value=row[i];
					cachedRows[rowNumber][i]=connection.wrapValue(value, ValueConversion.DEFAULT);
				}
				rowNumber++;
			}
			return new RowArrayResultSet(cachedRows);
		}
		return null;
	}

	/**
	 * Returns true when exactly one array is null, when the lengths differ, or when any name at
	 * the same position differs by equals. Returns false when both are null or when all names
	 * match in order.
	 */
	private final boolean columnNamesChanged(String newNames[])
	{
		//both arrays are null
		if((columnNames==null)&&(newNames==null))
		{
			//they are the same
			return false;
		}
		else if((columnNames==null)&&(newNames!=null))
		{
			return true;
		}
		else if((columnNames!=null)&&(newNames==null))
		{
			return true;
		}
		else if(columnNames.length!=newNames.length)
		{
			//they are different
			return true;
		}
		else
		{
			int columnCount=columnNames.length;
			for(int i=0;i<columnCount;i++)
			{
				if(!columnNames[i].equals(newNames[i]))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Acts only on type 43 results. Each out value is copied into the out parameter of the first
	 * parameter row at the same position plus one. Only character-typed out parameters are set,
	 * with the value cast to String; the rest are left unchanged.
	 */
	@Override
	public void fetchOutParams() throws SQLException
	{
		if ((currentResult != null)&&
			(currentResult.type == 43))
		{
			Object[] outValues =
				currentResult.getOutValues();

			int numFields = outValues == null ? 0 : outValues.length;

			if ((numFields > 0) && (super.batchParameters != null))
			{
				ParameterSet firstRow = super.batchParameters.elementAt(0);

				for (int i = 0; i < numFields; i++)
				{
					ParameterValue param =
						firstRow.getOutParameter(i + 1);

					if (param != null)
					{
						switch (param.type)
						{
							//look for out parameters
							case Types.CHAR:
							case Types.VARCHAR:
							case Types.LONGVARCHAR:
								param.setString((String)outValues[i]);
								break;

							default:
								break;
						}
					}
				}
			}
		}
	}

	@Override
	public StatementContext getContext()
	{
		return connection.getContext();
	}
}
