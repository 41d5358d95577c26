/*
 * Loads rows from a source result set into a target through a server-side bulk job. startJob sends
 * a BULK request and receives a cursor handle, the target column metadata and a batch size, and
 * createColumnSetters picks one converter per target column from its SQL type. executeBulk then
 * calls insertBatch repeatedly; each call uses fetchBatch to convert source rows into a batch
 * request, sends it, and counts the rows the server rejects. At the end, writeErrorRows finishes
 * the job, or aborts it after a failure, and collects the remaining error rows, then closeJob
 * releases the cursor. The fields cursorHandle, hasMore and sentRows carry state between these
 * calls, so the calls must run in this order.
 */
package com.ellefen.jdbc.cassandracloud;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.types.BytesValue;
import com.ellefen.cassandracloud.sql.types.TimestampValue;
import com.ellefen.jdbc.cassandrabase.BaseConnection;
import com.ellefen.jdbc.cassandrabase.BaseBulkLoad;
import com.ellefen.jdbc.cassandrabase.BaseDateTime;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Fields used here but not declared here, such as source, maxRows, batchLimit, errorTolerance,
 * errorCount, rowOffset, failedRowNumbers, errorLog and warnings, are inherited from BaseBulkLoad.
 */
public class BulkInsertJob extends BaseBulkLoad
    {
    static String revision = "$Revision$";

    /**
     * Kept with its CloudConnection type for access to session, exceptions, toSQLException and
     * fetchWarnings; the exception factory is reached through the inherited baseConnection.
     */
    private final CloudConnection connection;
    /**
     * Statement id from startJob's response. A nonzero value means a server job is open:
     * executeBulk's finally block aborts only then, and closeJob resets it to 0.
     */
    private long cursorHandle;
    private com.ellefen.cassandracloud.sql.result.ResultMetaData targetMeta;
    private ColumnSetter[] columnSetters;
    /**
     * True while the source is positioned on a row not yet sent. executeBulk sets it with the
     * first next() call, fetchBatch advances it after every row, and the loop in executeBulk stops
     * when it turns false.
     */
    private boolean hasMore;
    /**
     * Upper bound on rows per batch, set by readJobInfo from the server's record count and
     * batchLimit.
     */
    private int batchSize;
    private String jobId;
    /**
     * For the current batch, maps a row's position in the request to its 1-based source row number
     * (processedRows). insertBatch clears it, fetchBatch fills it, and insertBatch reads it back
     * to turn server indexes into row numbers.
     */
    private final java.util.List<Long> sentRows = new java.util.ArrayList<Long>();

    BulkInsertJob(CloudConnection connection)
        {
        super(connection);
        this.connection = connection;
        }

    /*
     * Insert rows from source resultset into target table.  This method
     * supports both an "unlimited" number of inserted rows as well
     * as batched "insert chunks".
     *
     * The following loop continues until all rows from source resultset
     * have been inserted, the row limit has been reached or the error
     * limit has been exceeded.
     */
    @Override
    protected long executeBulk() throws SQLException
        {
        // The id is taken before the job starts because startJob writes it into the BULK request
        // text.
        bulkId = super.baseConnection.nextBulkId();

        boolean isSuccess = false;
        // Both counters are reset, so each call reports only its own rows.
        insertedRows = 0;
        processedRows = 0;

        try
            {
            // startJob must come first: it sets targetMeta and batchSize, which
            // createColumnSetters and the batch loop depend on.
            startJob();
            createColumnSetters();
            // Positions the source on its first row. For an empty source the loop never runs, the
            // job is still finished through writeErrorRows, and 0 is returned.
            hasMore = super.source.next();
            int rowLimit;

            while (hasMore)
                {
                // Caps the batch so the row limit is not passed, e.g. batchSize 500, maxRows 1200
                // and 1000 already inserted gives a rowLimit of 200.
                if (maxRows > 0)
                    rowLimit = Math.min(batchSize, (int)(maxRows - insertedRows));
                else
                    rowLimit = batchSize;

                // insertBatch returns only the rows the server accepted, so rows rejected in a
                // batch do not count against maxRows.
                insertedRows += insertBatch(rowLimit);

                // Has error tolerance limit been exceeded?
                if (errorTolerance != -1 && errorCount > errorTolerance)
                    {
                    logMessage("Error tolerance limit exceeded.\n", null);
                    throw connection.exceptions.create(6175 , "HY000");
                    }
                // The limit warning is only raised if source rows remain; a source that runs out
                // exactly at maxRows ends without it.
                if (hasMore && maxRows > 0 && insertedRows >= maxRows)
                    {
                    // Row limit reached
                    SQLException limitReached =
                        super.baseConnection.getExceptionFactory().createException(6173);
                    logException(limitReached);
                    warnings.add(limitReached);
                    break;
                    }
                }

            // Write any remaining error rows
            long errorRows = writeErrorRows(false /* not aborting */);
            // Rows reported as failed when the job finishes were counted as inserted by earlier
            // batches, so they are taken off the total here.
            insertedRows -= errorRows;
            isSuccess = true;
            return insertedRows;
            }
        finally
            {
            // isSuccess is still false after any exception, so a job whose cursor was opened is
            // aborted before it is closed. An exception thrown by closeJob in this finally block
            // replaces any exception already on its way out.
            try
                {
                // If job exited abnormally, abort it
                if (!isSuccess && cursorHandle != 0)
                    writeErrorRows(true /* aborting */);
                }
            catch (SQLException e)
                {
                // A failing abort is logged, so the exception that ended the job goes on.
                logException(e);
                }
            finally
                {
                // Runs on every exit path, so the server cursor is released whether the job
                // succeeded, hit a limit or failed.
                closeJob();
                }
            }
        }

    /*
     * Stores up to rowLimit rows into a resultset which is
     * sent to the server.
     */
    private final com.ellefen.cassandracloud.sql.result.Result fetchBatch(int rowLimit) throws SQLException
        {
        // The batch is bound to the open job through cursorHandle and laid out with the target's
        // columns.
        com.ellefen.cassandracloud.sql.result.Result rs =
            com.ellefen.cassandracloud.sql.result.Result.createBatch(targetMeta.columns, cursorHandle);

        int storedRows = 0;

        int columnCount = targetMeta.getColumnCount();

        // The do-while handles the current row before testing anything, so callers must make sure
        // hasMore is true; at least one source row is read per call.
        do
            {
            // Counted before conversion, so the first source row is number 1 and rows that fail to
            // convert still take a number.
            processedRows++;
            try
                {
                // Each setter writes the value for its target index into this array; the array
                // holds exactly one source row.
                Object[] columnData = new Object[columnCount];
                for (int column = 0; column < columnCount; column++)
                    columnSetters[column].store(columnData);
                rs.addBatch(columnData);
                // The row's position in sentRows equals its index in the batch, which is how
                // insertBatch maps server error indexes back to source rows.
                sentRows.add(processedRows);
                storedRows++;
                }
            catch (SQLException e)
                {
                // A row that fails conversion is not sent and does not raise storedRows, so a
                // batch can read more source rows than rowLimit, e.g. a rowLimit of 3 with one bad
                // row reads 4 source rows.
                long rowNumber = processedRows + rowOffset;
                failedRowNumbers.add(new Long(rowNumber));
                logException(e);
                errorCount++;

                // With errorTolerance 5, the sixth error throws here and ends the job through
                // executeBulk's finally block; -1 disables the check.
                if (errorTolerance != -1 && errorCount > errorTolerance)
                    {
                    logMessage("Error tolerance limit exceeded.\n", null);
                    throw connection.exceptions.create(6175 , "HY000");
                    }
                }

            // Advanced after failed rows as well, so a bad row is skipped rather than retried.
            hasMore = super.source.next();
            } while (hasMore && storedRows < rowLimit);

        return rs;
        }

    /*
     * Finish or abort the job and fetch its remaining error rows
     */
    private final long writeErrorRows(boolean isAborting) throws SQLException
        {
        com.ellefen.cassandracloud.sql.result.Result rs;

        long errorRows = 0;

        try
            {
            // Send a request to the server to finish or abort the job
            int completionType = (isAborting)? 2 : 1;
            rs = connection.session.execute(
                com.ellefen.cassandracloud.sql.result.Result.createFinish(cursorHandle, completionType));
            connection.fetchWarnings(warnings);
            }
        catch (DriverException e)
            {
            throw connection.toSQLException(e);
            }

        if (rs.isError())
            {
            // The request could have generated an error
            throw connection.toSQLException(rs);
            }

        // Retrieve error information
        com.ellefen.cassandracloud.sql.navigator.RowNavigator navigator = rs.getNavigator();

        // Each row of the response stands for one failed target row; the count is returned so
        // executeBulk can subtract it.
        for (boolean hasCurrent = navigator.next();
             hasCurrent; hasCurrent = navigator.next())
            {
            errorRows++;

            Object[] cells = navigator.getRow();

            // Here each row carries its own start row. Row number = rowIndex + startRow + 1, e.g.
            // rowIndex 4 and startRow 100 give 105, before rowOffset is added.
            int rowIndex = ((Integer)cells[0]).intValue();
            int startRow = ((Integer)cells[1]).intValue();
            int errorCode = ((Integer)cells[2]).intValue();
            String message = (String)cells[3];
            String sqlState = (String)cells[4];

            /*
             * Write error information
             */
            if (errorLog != null)
                {
                try
                    {
                    errorLog.write("Row number=" + (rowIndex + startRow + 1) + "\r\n");
                    errorLog.write("Error code=" + errorCode + "\r\n");
                    errorLog.write("SQL state=" + sqlState + "\r\n");
                    errorLog.write("Message=" + message + "\r\n");
                    }
                catch (IOException e)
                    {
                    throw super.baseConnection.getExceptionFactory().fromIOException(e);
                    }
                }

            // Add to a vector so that this information
            // can be accessed by the calling program
            failedRowNumbers.add(new Long(
                    rowIndex + startRow + 1 + rowOffset));
            }
        return errorRows;
        }

    private final void closeJob() throws SQLException
        {
        // Does nothing when no job is open. Because the finally block zeroes the handle even when
        // close fails, a second call never sends a close for the same cursor.
        if (cursorHandle != 0)
            {
            try
                {
                // Send a request to the server to close the cursor
                connection.session.execute(com.ellefen.cassandracloud.sql.result.Result.createClose(cursorHandle));
                connection.fetchWarnings(warnings);
                }
            catch (DriverException e)
                {
                throw connection.toSQLException(e);
                }
            finally
                {
                cursorHandle = 0;
                }
            }
        }

    private final long insertBatch(int rowLimit) throws SQLException
        {
        // fetchBatch records the source row number of each row it sends, so a server-reported
        // batch index can be turned back into a source row number.
        sentRows.clear();
        // Insert BULK INSERT batch
        // -------------------------
        com.ellefen.cassandracloud.sql.result.Result request = fetchBatch(rowLimit);

        // Counts the rows actually placed in the request, which leaves out rows that failed
        // conversion in fetchBatch.
        long storedRows = request.getNavigator().getRowCount();

        com.ellefen.cassandracloud.sql.result.Result response;
        try
            {
            response = connection.session.execute(request);
            connection.fetchWarnings(warnings);
            }
        catch (DriverException e)
            {
            throw connection.toSQLException(e);
            }

        if (response.isError())
            {
            // the execute could have generated an error
            throw connection.toSQLException(response);
            }

        // Retrieve error information
        long errorRows = 0;

        com.ellefen.cassandracloud.sql.navigator.RowNavigator navigator = response.getNavigator();

        for (boolean hasCurrent = navigator.next();
             hasCurrent; hasCurrent = navigator.next())
            {
            // Each response row is a row the server rejected. The tolerance check for these errors
            // happens in executeBulk after this method returns, not once per row.
            errorRows++;
            // A row the server rejects counts toward the error tolerance too.
            errorCount++;

            Object[] cells = navigator.getRow();

            // The layout differs from the finish response in writeErrorRows: there is no start-row
            // cell, because rowIndex refers to sentRows for this batch.
            int rowIndex  = ((Integer)cells[0]).intValue();
            int errorCode = ((Integer)cells[1]).intValue();
            String message = (String)cells[2];
            String sqlState   = (String)cells[3];

            /*
             * Write error information
             */
            if (errorLog != null)
                {
                try
                    {
                    // The server index is relative to the rows sent in this batch; the row
                    // numbers are 1-based, as processedRows counts them.
                    errorLog.write("Row number=" + sentRows.get(rowIndex) + "\r\n");
                    errorLog.write("Error code=" + errorCode + "\r\n");
                    errorLog.write("SQL state=" + sqlState + "\r\n");
                    errorLog.write("Message=" + message + "\r\n");
                    }
                catch (IOException e)
                    {
                    throw super.baseConnection.getExceptionFactory().fromIOException(e);
                    }
                }
            // Add to a vector so that this information can
            // be accessed by the calling program
            failedRowNumbers.add(new Long(
                    sentRows.get(rowIndex) + rowOffset));
            }
        // Number of rows accepted in this batch, e.g. 100 sent with 3 rejected returns 97.
        return storedRows - errorRows;
        }

    private final void startJob() throws SQLException
        {
        com.ellefen.cassandracloud.sql.result.Result request;

        // Send BULK INSERT request to the server
        request = new com.ellefen.cassandracloud.sql.result.Result(22);

        StringBuilder buffer = new StringBuilder();

        // With bulkOperation null, bulkId 7 and target T, the text is "BULK INSERT 7 T " followed
        // by the options.
        buffer.append("BULK ");
        if (bulkOperation == null)
            buffer.append("INSERT");
        else
            buffer.append(bulkOperation);

        buffer.append(' ');
        buffer.append(bulkId);
        buffer.append(' ');
        buffer.append(bulkTarget);
        buffer.append(' ');
        buffer.append(super.bulkOptions);

        request.setText(buffer.toString());

        com.ellefen.cassandracloud.sql.result.Result response;
        try
            {
            response = connection.session.execute(request);
            connection.fetchWarnings(warnings);
            // The SQLException thrown here is not a DriverException, so it is not caught by the
            // handler below and leaves the method as is.
            if (response.getType() == 2)
                throw connection.toSQLException(response);
            }
        catch (DriverException e)
            {
            throw connection.toSQLException(e);
            }

        // Set only after a successful response; if startJob fails earlier, cursorHandle stays 0
        // and executeBulk's finally block skips the abort.
        cursorHandle = response.getStatementId();
        targetMeta = response.metaData;
        readJobInfo(response);

        // The job identifier heads the error log, so the entries that follow can be tied to this
        // server job.
        if (jobId != null && errorLog != null)
            {
            try
                {
                errorLog.write("Job Identifier=" + jobId + "\r\n");
                }
            catch (IOException e)
                {
                throw super.baseConnection.getExceptionFactory().fromIOException(e);
                }
            }
        }

    /*
     * Get information about BULK INSERT
     */
    private final void readJobInfo(com.ellefen.cassandracloud.sql.result.Result response) throws SQLException
        {
        int recordCount;

        com.ellefen.cassandracloud.sql.navigator.RowNavigator navigator = response.getNavigator();

        // If the response has no row, jobId and batchSize keep their previous values.
        if (navigator.next())
            {
            Object[] cells = navigator.getRow();

            jobId = (String)cells[0];
            recordCount = ((Integer)cells[1]).intValue();

            // The server's record count is the default batch size, and a smaller positive
            // batchLimit overrides it, e.g. recordCount 1000 with batchLimit 200 gives 200; with
            // batchLimit 0 or 5000 it stays 1000.
            if (batchLimit > 0 &&
                batchLimit < recordCount)
                batchSize = (int)batchLimit;
            else
                batchSize = recordCount;
            }
        }

    /*
     * Create column setters to fetch data in source resultset
     * and store it in current row buffer.
     */
    private final void createColumnSetters() throws SQLException
        {
        // Setters are indexed by target column, and fetchBatch calls them in that order for each
        // row.
        int columns = targetMeta.getColumnCount();
        columnSetters = new ColumnSetter[columns];

        /*
         * Map each column in the source table to a column
         * in the currentRow
         */
        for (int column = 0; column < columns; column++)
            {
            // Source and target columns are matched by position, with the same index for both, so
            // the source must list its columns in target order.
            switch (targetMeta.columns[column].sqlType)
                {
                case Types.TINYINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                    // TINYINT, SMALLINT and INTEGER all use getInt and pass through the int
                    // overload of valueOf.
                    columnSetters[column] =
                        new IntSetter(super.source, column, column);
                    break;
                case Types.BIGINT:
                    columnSetters[column] =
                        new LongSetter(super.source, column, column);
                    break;
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                    columnSetters[column] = new BytesSetter(super.source, column, column);
                    break;
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                // Type code 100 is handled like the character types and read with getString.
                case 100:
                    columnSetters[column] = new StringSetter(super.source, column, column);
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    columnSetters[column] =
                        new DecimalSetter(super.source, column, column);
                    break;
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    columnSetters[column] = new DoubleSetter(super.source, column, column);
                    break;
                case Types.BOOLEAN:
                    columnSetters[column] = new BooleanSetter(super.source, column, column);
                    break;
                case Types.DATE:
                    columnSetters[column] = new DateSetter(super.source, column, column);
                    break;
                case Types.TIME:
                    columnSetters[column] = new TimeSetter(super.source, column, column);
                    break;
                case Types.TIMESTAMP:
                    columnSetters[column] = new TimestampSetter(super.source, column, column);
                    break;
                // A type with no mapping fails the load before any row is read.
                default:
                    com.ellefen.cassandrautil.Debug.check("Unexpected target data type", false);
                    throw connection.exceptions.createException(6033);
                }
            }
        }

    /**
     * Reads the source column with getLong and stores it through ValueFactory. Like every setter
     * here, it reads the row the source is positioned on, so it must run before source.next()
     * moves on.
     */
    private class LongSetter extends ColumnSetter
        {
        LongSetter(com.ellefen.jdbc.cassandrabase.BaseImplResultSet source,
                    int targetColumn, int sourceColumn)
            {
            super(source, targetColumn, sourceColumn);
            }

        @Override
        final void store(Object[] bufferedRow) throws SQLException
            {
            // An SQL NULL is stored as a Java null in the buffered row, not as a converted value;
            // every setter follows this rule.
            if (source.isNull(sourceColumn))
                bufferedRow[targetColumn] = null;
            else
                {
                long value = source.getLong(sourceColumn);
                bufferedRow[targetColumn] =
                    com.ellefen.cassandracloud.sql.map.ValueFactory.valueOf(value);
                }
            }
        }

    /**
     * Used for all three integer types narrower than BIGINT; the value is read with getInt.
     */
    private class IntSetter extends ColumnSetter
        {
        IntSetter(com.ellefen.jdbc.cassandrabase.BaseImplResultSet source,
                    int targetColumn, int sourceColumn)
            {
            super(source, targetColumn, sourceColumn);
            }

        @Override
        final void store(Object[] bufferedRow) throws SQLException
            {
            if (source.isNull(sourceColumn))
                bufferedRow[targetColumn] = null;
            else
                {
                int value = source.getInt(sourceColumn);
                bufferedRow[targetColumn] =
                    com.ellefen.cassandracloud.sql.map.ValueFactory.valueOf(value);
                }
            }
        }

    /**
     * Keeps the full precision and scale by reading a BigDecimal rather than a double.
     */
    private class DecimalSetter extends ColumnSetter
        {
        DecimalSetter(com.ellefen.jdbc.cassandrabase.BaseImplResultSet source,
                    int targetColumn, int sourceColumn)
            {
            super(source, targetColumn, sourceColumn);
            }

        @Override
        final void store(Object[] bufferedRow) throws SQLException
            {
            if (source.isNull(sourceColumn))
                bufferedRow[targetColumn] = null;
            else
                {
                BigDecimal value = source.getBigDecimal(sourceColumn);
                bufferedRow[targetColumn] =
                    com.ellefen.cassandracloud.sql.map.ValueFactory.valueOf(value);
                }
            }
        }

    /**
     * Reads a double and hands ValueFactory its raw IEEE 754 bit pattern from
     * Double.doubleToLongBits, not the double itself.
     */
    private class DoubleSetter extends ColumnSetter
        {
        DoubleSetter(com.ellefen.jdbc.cassandrabase.BaseImplResultSet source,
                    int targetColumn, int sourceColumn)
            {
            super(source, targetColumn, sourceColumn);
            }

        @Override
        final void store(Object[] bufferedRow) throws SQLException
            {
            if (source.isNull(sourceColumn))
                bufferedRow[targetColumn] = null;
            else
                {
                double value = source.getDouble(sourceColumn);
                bufferedRow[targetColumn] =
                    com.ellefen.cassandracloud.sql.map.ValueFactory.fromDoubleBits(Double.doubleToLongBits(value));
                }
            }
        }

    /**
     * Reads the column with getBoolean and stores the converted boolean.
     */
    private class BooleanSetter extends ColumnSetter
        {
        BooleanSetter(com.ellefen.jdbc.cassandrabase.BaseImplResultSet source,
                    int targetColumn, int sourceColumn)
            {
            super(source, targetColumn, sourceColumn);
            }

        @Override
        final void store(Object[] bufferedRow) throws SQLException
            {
            if (source.isNull(sourceColumn))
                bufferedRow[targetColumn] = null;
            else
                {
                boolean value = source.getBoolean(sourceColumn);
                bufferedRow[targetColumn] =
                    com.ellefen.cassandracloud.sql.map.ValueFactory.valueOf(value);
                }
            }
        }

    /**
     * Reads a BaseDateTime and builds a TimestampValue from getTime() divided by 1000 with integer
     * division.
     */
    private class DateSetter extends ColumnSetter
        {
        DateSetter(com.ellefen.jdbc.cassandrabase.BaseImplResultSet source,
                    int targetColumn, int sourceColumn)
            {
            super(source, targetColumn, sourceColumn);
            }

        @Override
        final void store(Object[] bufferedRow) throws SQLException
            {
            if (source.isNull(sourceColumn))
                bufferedRow[targetColumn] = null;
            else
                {
                BaseDateTime value = source.getDateTime(sourceColumn);
                // The fraction is dropped by the division, e.g. 1999 becomes 1, and the other two
                // constructor arguments are always 0.
                bufferedRow[targetColumn] = new TimestampValue(value.getTime() / 1000L, 0, 0);
                }
            }
        }

    /**
     * Converts the column the same way as DateSetter, so a time value also becomes a whole-second
     * TimestampValue.
     */
    private class TimeSetter extends ColumnSetter
        {
        TimeSetter(com.ellefen.jdbc.cassandrabase.BaseImplResultSet source,
                    int targetColumn, int sourceColumn)
            {
            super(source, targetColumn, sourceColumn);
            }

        @Override
        final void store(Object[] bufferedRow) throws SQLException
            {
            if (source.isNull(sourceColumn))
                bufferedRow[targetColumn] = null;
            else
                {
                BaseDateTime value = source.getDateTime(sourceColumn);
                bufferedRow[targetColumn] = new TimestampValue(value.getTime() / 1000L, 0, 0);
                }
            }
        }

    /**
     * Converts the same way as DateSetter, so any part of getTime() below 1000 is lost.
     */
    private class TimestampSetter extends ColumnSetter
        {
        TimestampSetter(com.ellefen.jdbc.cassandrabase.BaseImplResultSet source,
                    int targetColumn, int sourceColumn)
            {
            super(source, targetColumn, sourceColumn);
            }

        @Override
        final void store(Object[] bufferedRow) throws SQLException
            {
            if (source.isNull(sourceColumn))
                bufferedRow[targetColumn] = null;
            else
                {
                BaseDateTime value = source.getDateTime(sourceColumn);
                bufferedRow[targetColumn] = new TimestampValue(value.getTime() / 1000L, 0, 0);
                }
            }
        }

    /**
     * Reads the column with getBytes and wraps the result in a BytesValue.
     */
    private class BytesSetter extends ColumnSetter
        {
        BytesSetter(com.ellefen.jdbc.cassandrabase.BaseImplResultSet source,
                    int targetColumn, int sourceColumn)
            {
            super(source, targetColumn, sourceColumn);
            }

        @Override
        final void store(Object[] bufferedRow) throws SQLException
            {
            if (source.isNull(sourceColumn))
                bufferedRow[targetColumn] = null;
            else
                {
                // Bytes are stored as returned by the source, without going through ValueFactory.
                bufferedRow[targetColumn] = new BytesValue(source.getBytes(sourceColumn), false);
                }
            }
        }

    /**
     * Reads the column with getString and converts it through ValueFactory; used for the character
     * types and for type code 100.
     */
    private class StringSetter extends ColumnSetter
        {
        StringSetter(com.ellefen.jdbc.cassandrabase.BaseImplResultSet source,
                    int targetColumn, int sourceColumn)
            {
            super(source, targetColumn, sourceColumn);
            }

        @Override
        final void store(Object[] bufferedRow) throws SQLException
            {
            if (source.isNull(sourceColumn))
                bufferedRow[targetColumn] = null;
            else
                {
                String value = source.getString(sourceColumn);
                bufferedRow[targetColumn] =
                    com.ellefen.cassandracloud.sql.map.ValueFactory.valueOf(value);
                }
            }
        }

    /**
     * Base for the per-column converters. store copies one cell from the source's current row, at
     * sourceColumn, into bufferedRow at targetColumn. Throwing SQLException from store marks the
     * whole row as failed in fetchBatch.
     */
    private abstract class ColumnSetter
        {
        final int targetColumn;
        final int sourceColumn;

        final com.ellefen.jdbc.cassandrabase.BaseImplResultSet source;

        ColumnSetter(com.ellefen.jdbc.cassandrabase.BaseImplResultSet source,
                         int targetColumn, int sourceColumn)
            {
            this.source = source;
            this.targetColumn = targetColumn;
            this.sourceColumn = sourceColumn;
            }

        abstract void store(Object[] bufferedRow) throws SQLException;
        }
    }
