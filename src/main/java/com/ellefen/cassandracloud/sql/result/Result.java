package com.ellefen.cassandracloud.sql.result;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * A request to the engine session or its reply. Requests: 30 PREPARE, 33 EXECUTE, 34
 * EXECDIRECT, 35 BATCHEXECUTE, 36 CLOSE. Replies: 1 UPDATECOUNT, 2 ERROR, 3 DATA, 4
 * PREPARE_ACK, 5 BATCH, 19 WARNING. Further results (warnings, errors of batch rows) are chained.
 */
public class Result
{
    public static final Result EMPTY = newUpdateCount(0);

    public int type;

    /** 1 while more blocks follow, 0 for the last. */
    public int resultType;

    public ResultMetaData metaData;

    public ResultMetaData parameterMetaData;

    public int resultProperties;

    public int updatability;

    public RowNavigator navigator;

    String sql;

    int maxRows;

    long statementId;

    DataType[] parameterTypes;

    Object[] parameterValues;

    int updateCount;

    int statementUpdateCount;

    DriverException exception;

    Object[] rowData;

    Result chained;

    public Result(int type)
    {
        this.type = type;
    }

    public static Result newPrepareRequest()
    {
        return new Result(30);
    }

    public static Result newExecuteDirectRequest()
    {
        return new Result(34);
    }

    public static Result newExecuteRequest(DataType[] types, long statementId)
    {
        Result r = new Result(33);

        r.parameterTypes = types;
        r.statementId    = statementId;

        return r;
    }

    public static Result closeRequest(long statementId)
    {
        Result r = new Result(36);

        r.statementId = statementId;

        return r;
    }

    public static Result newErrorResult(Throwable t, String sql)
    {
        Result r = new Result(2);

        r.exception = t instanceof DriverException ? (DriverException) t : ErrorCheck.wrap(t, 458, null);
        r.sql       = sql;

        return r;
    }

    public static Result newDataResult(ResultMetaData metaData, RowNavigator navigator)
    {
        Result r = new Result(3);

        r.metaData  = metaData;
        r.navigator = navigator;

        return r;
    }

    public static Result newUpdateCount(int count)
    {
        Result r = new Result(1);

        r.updateCount = count;

        return r;
    }

    /**
     * The reply to PREPARE: the statement id, the result and parameter columns (parameters are
     * never null) and the update count kind (-1 for a query, 0 for a data change).
     */
    public static Result newPrepareResponse(long statementId, ResultMetaData metaData,
        ResultMetaData parameterMetaData, int statementUpdateCount)
    {
        Result r = new Result(4);

        r.statementId          = statementId;
        r.metaData             = metaData;
        r.parameterMetaData    = parameterMetaData;
        r.statementUpdateCount = statementUpdateCount;

        return r;
    }

    /**
     * The SQL text of a PREPARE or EXECDIRECT request and its row limit; the other slots serve
     * the remote form.
     */
    public void setStatement(String sql, int maxRows, int flags, int fetchSize, int offset,
        int limit, int mode, Object a, Object b)
    {
        this.sql     = sql;
        this.maxRows = maxRows;
    }

    public void setParameters(Object[] values, int maxRows, int flags, int fetchSize, int offset)
    {
        this.parameterValues = values;
        this.maxRows         = maxRows;
    }

    public void initBatch()
    {
        type      = 35;
        navigator = new RowNavigator();
    }

    public void addBatch(Object[] row)
    {
        navigator.add(row);
    }

    public int getType()
    {
        return type;
    }

    public boolean isError()
    {
        return type == 2;
    }

    public boolean isData()
    {
        return type == 3;
    }

    public String getSql()
    {
        return sql;
    }

    public int getMaxRows()
    {
        return maxRows;
    }

    public long getStatementId()
    {
        return statementId;
    }

    public Object[] getParameterValues()
    {
        return parameterValues;
    }

    public int getStatementUpdateCount()
    {
        return statementUpdateCount;
    }

    public int getUpdateCount()
    {
        return updateCount;
    }

    public RowNavigator getNavigator()
    {
        return navigator;
    }

    public void setNavigator(RowNavigator navigator)
    {
        this.navigator = navigator;
    }

    public Object[] getRowData()
    {
        return rowData;
    }

    /** The values of the output parameters of a reply of type 43. */
    public Object[] getOutValues()
    {
        return rowData;
    }

    public void setRowData(Object[] rowData)
    {
        this.rowData = rowData;
    }

    public int getRowCount()
    {
        return navigator == null ? 0 : navigator.size();
    }

    public DriverException getException()
    {
        return exception;
    }

    public String getMessage()
    {
        return exception == null ? null : exception.getMessage();
    }

    public String getSqlState()
    {
        return exception == null ? null : exception.getSqlState();
    }

    public int getErrorCode()
    {
        return exception == null ? 0 : exception.getErrorCode();
    }

    public Result getChainedResult()
    {
        return chained;
    }

    /**
     * Detaches the next result of the chain and returns it; its own chain stays with it.
     */
    public Result unlinkChainedResult()
    {
        Result next = chained;

        chained = null;

        return next;
    }

    public void addChainedResult(Result result)
    {
        Result last = this;

        while (last.chained != null)
        {
            last = last.chained;
        }

        last.chained = result;
    }

    /** The property bag of a connect request, and its options (the password option). */
    DatabaseProperties connectInfo;

    String connectOptions;

    public static Result newConnectRequest(DatabaseProperties info, String options)
    {
        Result r = new Result(31);

        r.connectInfo    = info;
        r.connectOptions = options;

        return r;
    }

    public static Result newConnectResponse(DatabaseProperties info, String options)
    {
        Result r = newConnectRequest(info, options);

        r.type = 6;

        return r;
    }

    public DatabaseProperties getConnectInfo()
    {
        return connectInfo;
    }

    public String getConnectOptions()
    {
        return connectOptions;
    }

    /**
     * A batch of rows for the bulk load job of this handle; the rows are added with addBatch.
     */
    public static Result createBatch(Object[] columns, long handle)
    {
        Result r = new Result(23);

        r.statementId = handle;
        r.navigator   = new RowNavigator();

        return r;
    }

    /**
     * Finishes (1) or aborts (2) the bulk load job of this handle.
     */
    public static Result createFinish(long handle, int completion)
    {
        Result r = new Result(24);

        r.statementId = handle;
        r.updateCount = completion;

        return r;
    }

    public static Result createClose(long handle)
    {
        Result r = new Result(25);

        r.statementId = handle;

        return r;
    }

    /**
     * The text of a request that starts a bulk load job.
     */
    public void setText(String text)
    {
        this.sql = text;
    }

    /**
     * The reply to a bulk load request (BULK_ACK): the job's handle, columns and rows.
     */
    public static Result newBulkResponse(long handle, ResultMetaData metaData, RowNavigator rows)
    {
        Result r = newDataResult(metaData, rows);

        r.type        = 7;
        r.statementId = handle;

        return r;
    }
}
