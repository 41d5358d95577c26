/*
 * Carries one message between a JDBC client and the engine session, request or reply, and a static
 * factory or read sets the fields its type uses. write turns it into a frame: the type byte, then
 * a four-byte length that is patched once the frame is done, then a body laid out by type. A
 * top-level frame also gets a count, followed by each chained result as a frame of its own. read
 * mirrors this: the caller has already taken the type byte, and read fills the same fields in the
 * same order, reads the chained results and checks the lengths. Chained results form a singly
 * linked list through the chained field, and addChainedResult appends to it.
 */
package com.ellefen.cassandracloud.sql.result;

import java.io.DataInputStream;
import java.util.logging.Logger;

import com.ellefen.cassandracloud.sql.AsyncContext;
import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.lib.LogBuilder;
import com.ellefen.cassandracloud.sql.navigator.BlockNavigator;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.rowio.RowReader;
import com.ellefen.cassandracloud.sql.rowio.RowWriter;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * A request to the engine session or its reply. Requests: 30 PREPARE, 33 EXECUTE, 34
 * EXECDIRECT, 35 BATCHEXECUTE, 36 CLOSE, 37 FETCH, 38 FETCHALL, 31 CONNECT, 22-25 BULK. Replies:
 * 1 UPDATECOUNT, 2 ERROR, 3 DATA, 4 PREPARE_ACK, 5 BATCH, 6 CONNECT_ACK, 7 BULK_ACK, 19 WARNING.
 * Further results (warnings, errors of batch rows) are chained.
 */
public class Result
{
    /**
     * A reply of type 1 with count 0; every reference to EMPTY shares this one instance and its
     * public fields.
     */
    public static final Result EMPTY = newUpdateCount(0);

    /**
     * The message kind; isError, isData, read, write and typeName all switch on it, and initBatch
     * and the response factories overwrite it after construction.
     */
    public int type;

    /** 1 while more blocks follow, 0 for the last. */
    public int resultType;

    public ResultMetaData metaData;

    public ResultMetaData parameterMetaData;

    public int resultProperties;

    public int updatability;

    /**
     * Holds the rows of batch, bulk and data messages; for types 3 and 5 write takes the id it
     * sends from navigator.statementId, so the navigator must be set before writing those.
     */
    public RowNavigator navigator;

    String sql;

    int maxRows;

    /**
     * Also holds the bulk load handle for types 7 and 23 to 25.
     */
    long statementId;

    DataType[] parameterTypes;

    Object[] parameterValues;

    /**
     * Also carries the completion code of a BULK_FINISH frame.
     */
    int updateCount;

    int statementUpdateCount;

    /**
     * Set for types 2 and 19; getMessage, getSqlState and getErrorCode read through it and fall
     * back to null or 0 when it is absent.
     */
    DriverException exception;

    Object[] rowData;

    /**
     * Next result in the chain, or null at its end.
     */
    Result chained;

    /** Bit 4 asks for the rows in blocks of fetchSize rows (0: one block), fetched with FETCH. */
    int mode;

    public int fetchSize;

    /** The block streaming of an asynchronous result. */
    public AsyncContext asyncContext;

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

        // A DriverException keeps its own code and state for the wire; any other throwable gets
        // the code the wrapper assigns.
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
        this.sql       = sql;
        this.maxRows   = maxRows;
        // fetchSize and mode are sent only for PREPARE and EXECDIRECT; the EXECUTE layout carries
        // maxRows alone.
        this.fetchSize = fetchSize;
        this.mode      = mode;
    }

    public void setParameters(Object[] values, int maxRows, int flags, int fetchSize, int offset)
    {
        // Keeps only the values and the row limit, the two things an EXECUTE frame carries besides
        // the statement id.
        this.parameterValues = values;
        this.maxRows         = maxRows;
    }

    public void initBatch()
    {
        // addBatch adds to the navigator without a null check, so this, or another navigator, must
        // be in place before the first row is added.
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
        // An update count or error has no navigator and so reports 0 rows.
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
        // Walks to the tail so results keep the order they were added in, which is also the order
        // write sends them; a result that already has a chain brings that chain along.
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
        // Built as a connect request and then retyped to 6; read and write give type 6 an empty
        // body, so info and options reach only in-process users of this object.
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

        // The handle goes in statementId, which write sends ahead of the rows for type 23.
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
        // The completion code rides in updateCount, the field write sends after the handle for
        // type 24.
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
        // Built as a data result so write uses the data layout, then retyped; for type 7 write
        // sends this statementId rather than the navigator's.
        Result r = newDataResult(metaData, rows);

        r.type        = 7;
        r.statementId = handle;

        return r;
    }

    public boolean isAsync()
    {
        // Tests the bit of value 4 in mode, which read takes from PREPARE and EXECDIRECT frames.
        return (mode & 4) != 0;
    }

    public boolean isResultSet()
    {
        return isData();
    }

    public static Result fromException(Throwable t)
    {
        return newErrorResult(t, null);
    }

    public static Result fromNavigator(RowNavigator navigator)
    {
        return newDataResult(null, navigator);
    }

    /**
     * Keeps the first rows only.
     */
    public void setRowLimit(int limit)
    {
        // Needs a navigator; messages without rows have none.
        navigator.setSize(limit);
    }

    /**
     * Moves the rows of a block by the offset of its result in the whole stream.
     */
    public void shiftBaseRow(long offset)
    {
        // Example: a block at base 0 whose result starts 200 rows into the stream gets base 200;
        // the long offset is narrowed to int before the add.
        navigator.setBaseRow(navigator.getBaseRow() + (int) offset);
    }

    public static String typeName(byte type)
    {
        // The parameter is a byte, so callers cast the int type; codes not listed come back as
        // TYPE and the number, such as TYPE 43.
        switch (type)
        {
            case 1 : return "UPDATECOUNT";
            case 2 : return "ERROR";
            case 3 : return "DATA";
            case 4 : return "PREPARE_ACK";
            case 5 : return "BATCH";
            case 6 : return "CONNECT_ACK";
            case 7 : return "BULK_ACK";
            case 19 : return "WARNING";
            case 22 : return "BULK_START";
            case 23 : return "BULK_BATCH";
            case 24 : return "BULK_FINISH";
            case 25 : return "BULK_CLOSE";
            case 30 : return "PREPARE";
            case 31 : return "CONNECT";
            case 33 : return "EXECUTE";
            case 34 : return "EXECDIRECT";
            case 35 : return "BATCHEXECUTE";
            case 36 : return "CLOSE";
            case 37 : return "FETCH";
            case 38 : return "FETCHALL";
            default : return "TYPE " + type;
        }
    }

    public void describe(LogBuilder log, Logger logger, boolean withMetaData)
    {
        // After the type and id, exactly one of three things is logged: the error message, the
        // navigator's own description, or the update count when there is neither an error nor a
        // navigator.
        log.field("type", typeName((byte) type)).field("statementId", statementId);

        if (isError())
        {
            log.field("error", getMessage());
        }
        else if (navigator != null)
        {
            navigator.describe(log, logger, null);
        }
        else
        {
            log.field("updateCount", updateCount);
        }

        // Column details are logged only when asked for and present.
        if (withMetaData && metaData != null)
        {
            metaData.describe(log, logger);
        }
    }

    /**
     * Reads the request or reply of this type that the reader is at: its length, its body and,
     * for a whole frame (check), the results chained to it, and checks that the frame ends where
     * its length says.
     */
    public static Result read(EngineSession session, Object unused, int type, DataInputStream in,
        RowReader reader, boolean check)
    {
        // The caller has already read the type byte, so the frame starts one byte back, and the
        // stored length counts from that byte, as write patches it.
        int start = reader.getPosition() - 1;
        int end = start + reader.readInt();
        Result r = new Result(type);

        switch (type)
        {
            case 30 :
            case 34 :
                // Java evaluates arguments left to right, so the fields are read as sql, maxRows,
                // fetchSize, mode, the order write uses.
                r.setStatement(reader.readString(), reader.readInt(), 0, reader.readInt(), 0, 0,
                    reader.readInt(), null, null);
                break;

            case 33 :
                r.statementId = reader.readLong();
                // The parameter row comes first, then the row limit, matching the type 33 layout
                // in write.
                r.setParameters(reader.readRow(), reader.readInt(), 0, 0, 0);
                break;

            case 35 :
                r.statementId = reader.readLong();
                // initBatch sets the type again and creates the navigator that readRows fills.
                r.initBatch();
                readRows(reader, r.navigator);
                break;

            case 36 :
            case 37 :
            case 38 :
            case 25 :
                r.statementId = reader.readLong();
                break;

            case 31 :
            {
                // A connect frame must carry protocol version 17; any other value stops the read
                // before the options are read.
                if (reader.readInt() != 17)
                {
                    throw ErrorCheck.errorWithArg(9270, "protocol version");
                }

                r.connectOptions = reader.readString();
                r.connectInfo    = new DatabaseProperties();

                // readCount rejects a negative count or one above the bytes left; a value read as
                // null removes its key, since DatabaseProperties.setProperty treats null as
                // removal.
                for (int n = reader.readCount(); n > 0; n--)
                {
                    r.connectInfo.setProperty(reader.readString(), reader.readString());
                }
                break;
            }
            case 6 :
                break;

            case 22 :
                r.sql = reader.readString();
                break;

            case 23 :
                r.statementId = reader.readLong();
                r.navigator   = new RowNavigator();
                readRows(reader, r.navigator);
                break;

            case 24 :
                r.statementId = reader.readLong();
                r.updateCount = reader.readInt();
                break;

            case 1 :
                r.updateCount = reader.readInt();
                break;

            case 2 :
            case 19 :
            {
                // Code and state are read into locals first, which keeps the read order code,
                // state, message whatever the order of the DriverException constructor's
                // parameters.
                int code = reader.readInt();
                String sqlState = reader.readString();

                r.exception = new DriverException(null, reader.readString(), sqlState, code);
                break;
            }
            case 3 :
            case 5 :
            case 7 :
                r.statementId = reader.readLong();
                r.resultType  = reader.readInt();
                r.metaData    = ResultMetaData.read(reader);
                // Rows of data, batch and bulk replies go into a BlockNavigator carrying the
                // statement id, which write sends back through navigator.statementId for types 3
                // and 5.
                r.navigator   = new BlockNavigator();
                r.navigator.statementId = r.statementId;
                readRows(reader, r.navigator);
                break;

            case 4 :
                r.statementId          = reader.readLong();
                r.statementUpdateCount = reader.readInt();
                r.metaData             = ResultMetaData.read(reader);
                r.parameterMetaData    = ResultMetaData.read(reader);
                break;

            default :
                throw ErrorCheck.errorWithArg(9270, "message type " + type);
        }

        if (check)
        {
            // Only a top-level frame has a chain count; each chained result starts with its own
            // type byte and is read without a count of its own, so on the wire a chain is one
            // level deep.
            for (int n = reader.readCount(); n > 0; n--)
            {
                r.addChainedResult(read(session, null, reader.readByte(), null, reader, false));
            }
        }

        // A top-level frame must end exactly at the reader's limit, chained frames included; a
        // chained frame must end where its own length says. Example: a chained type 1 frame is a
        // type byte, the length and a four-byte count, so its end is its start plus 9.
        if (reader.getPosition() != (check ? reader.getLimit() : end))
        {
            throw ErrorCheck.errorWithArg(9270, "length of " + typeName((byte) type));
        }

        return r;
    }

    private static void readRows(RowReader reader, RowNavigator rows)
    {
        for (int n = reader.readCount(); n > 0; n--)
        {
            rows.add(reader.readRow());
        }
    }

    /**
     * Writes this result as a frame: type, length, body and, unless it is itself chained, the
     * count of its chained results and each of them.
     */
    public void write(RowWriter writer, boolean chainedResult)
    {
        int start = writer.getPosition();

        writer.writeByte(type);
        // Placeholder for the length, patched at the end once the body and chain are written.
        writer.writeInt(0);

        switch (type)
        {
            case 30 :
            case 34 :
                writer.writeString(sql);
                writer.writeInt(maxRows);
                writer.writeInt(fetchSize);
                writer.writeInt(mode);
                break;

            case 33 :
                writer.writeLong(statementId);
                writer.writeRow(parameterValues);
                writer.writeInt(maxRows);
                break;

            case 35 :
                writer.writeLong(statementId);
                writeRows(writer, navigator);
                break;

            case 36 :
            case 37 :
            case 38 :
            case 25 :
                writer.writeLong(statementId);
                break;

            case 31 :
                writer.writeInt(17);
                writer.writeString(connectOptions);
                // The count precedes the key and value pairs that read loops over.
                writer.writeInt(connectInfo.size());

                for (String key : connectInfo.stringPropertyNames())
                {
                    writer.writeString(key);
                    writer.writeString(connectInfo.getProperty(key));
                }
                break;

            case 6 :
                break;

            case 22 :
                writer.writeString(sql);
                break;

            case 23 :
                writer.writeLong(statementId);
                writeRows(writer, navigator);
                break;

            case 24 :
                writer.writeLong(statementId);
                writer.writeInt(updateCount);
                break;

            case 1 :
                writer.writeInt(updateCount);
                break;

            case 2 :
            case 19 :
                // Written through the getters, so a type 2 or 19 without an exception sends code 0
                // and null state and message.
                writer.writeInt(getErrorCode());
                writer.writeString(getSqlState());
                writer.writeString(getMessage());
                break;

            case 3 :
            case 5 :
            case 7 :
                // A bulk reply sends its handle; data and batch replies send the id held by the
                // navigator.
                writer.writeLong(type == 7 ? statementId : navigator.statementId);
                writer.writeInt(resultType);
                // Null metadata is written as a count of -1 and reads back as null.
                ResultMetaData.write(writer, metaData);
                writeRows(writer, navigator);
                break;

            case 4 :
                writer.writeLong(statementId);
                writer.writeInt(statementUpdateCount);
                ResultMetaData.write(writer, metaData);
                ResultMetaData.write(writer, parameterMetaData);
                break;

            default :
                throw ErrorCheck.errorWithArg(9270, "message type " + type);
        }

        if (!chainedResult)
        {
            // The count goes ahead of the chained results, so they are counted first; each is then
            // written with chainedResult true, which adds no count of its own and flattens the
            // chain into this frame.
            int count = 0;

            for (Result r = chained; r != null; r = r.chained)
            {
                count++;
            }

            writer.writeInt(count);

            for (Result r = chained; r != null; r = r.chained)
            {
                r.write(writer, true);
            }
        }

        // Patches the length one byte after the type, spanning the type byte, the body and any
        // chained frames. Example: an UPDATECOUNT with no chain is 1 + 4 + 4 + 4 = 13 bytes.
        writer.setInt(start + 1, writer.getPosition() - start);
    }

    private static void writeRows(RowWriter writer, RowNavigator rows)
    {
        // The count comes from size(), and the loop must then write exactly that many rows for
        // read to line up.
        writer.writeInt(rows.size());
        rows.beforeFirst();

        while (rows.next())
        {
            writer.writeRow(rows.getCurrent());
        }

        // Rewinding again leaves the navigator before its first row for whoever reads it next.
        rows.beforeFirst();
    }
}
