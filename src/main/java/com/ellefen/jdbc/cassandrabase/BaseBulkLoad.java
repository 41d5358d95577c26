package com.ellefen.jdbc.cassandrabase;

import com.ellefen.jdbc.extensions.DDBulkLoad;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

/**
 * The options and counts of a bulk load; the product's executeBulk copies the source rows into
 * the target table.
 */
public abstract class BaseBulkLoad implements DDBulkLoad {
	protected final BaseConnection baseConnection;
	protected long bulkId;
	protected long insertedRows;
	protected long processedRows;
	protected long maxRows;
	/** The number of failed rows the load goes on after; -1 for any number. */
	protected long errorTolerance = -1;
	protected long errorCount;
	/** Added to the row numbers of the failed rows. */
	protected long rowOffset;
	/** The largest batch; 0 for the server's batch size. */
	protected long batchLimit;
	protected String bulkOperation;
	protected String bulkTarget;
	protected String bulkOptions = "";
	protected BaseImplResultSet source;
	protected final Warnings warnings;
	protected Writer errorLog;
	protected final List<Long> failedRowNumbers = new ArrayList<>();

	protected BaseBulkLoad(ImplConnection connection) {
		this.baseConnection = connection.baseConnection;
		this.warnings = new Warnings(connection.exceptions);
	}

	/**
	 * Copies the source rows; returns the number of rows inserted.
	 */
	protected abstract long executeBulk() throws SQLException;

	public long load(ResultSet rs) throws SQLException {
		// A table name must be set before loading; otherwise 6212 is raised.
		if (bulkTarget == null)
			throw baseConnection.getExceptionFactory().createException(6212);
		source = new BaseImplResultSet(rs);
		// The error state is reset for each load. processedRows and insertedRows are not.
		errorCount = 0;
		failedRowNumbers.clear();
		warnings.clear();
		return executeBulk();
	}

	protected void logMessage(String message, Object arg) throws SQLException {
		// The argument is appended with no separator.
		write(arg == null ? message : message + arg);
	}

	protected void logException(SQLException e) throws SQLException {
		write("Error code=" + e.getErrorCode() + "\r\nSQL state=" + e.getSQLState() + "\r\nMessage=" + e.getMessage() + "\r\n");
	}

	private void write(String text) throws SQLException {
		// Without an error log, messages are dropped.
		if (errorLog != null)
			try {
				errorLog.write(text);
			} catch (IOException e) {
				throw baseConnection.getExceptionFactory().fromIOException(e);
			}
	}

	public void setTableName(String tableName) {
		bulkTarget = tableName;
	}

	public void setOperation(String operation) {
		bulkOperation = operation;
	}

	public void setBulkOptions(String options) {
		// Kept non-null so the options can be used without checking.
		bulkOptions = (options == null) ? "" : options;
	}

	public void setBatchSize(long batchSize) {
		batchLimit = batchSize;
	}

	public void setMaxRows(long maxRows) {
		this.maxRows = maxRows;
	}

	public void setErrorTolerance(long errorTolerance) {
		this.errorTolerance = errorTolerance;
	}

	public void setRowOffset(long rowOffset) {
		this.rowOffset = rowOffset;
	}

	public void setErrorLog(Writer errorLog) {
		this.errorLog = errorLog;
	}

	public long getProcessedRows() {
		return processedRows;
	}

	public List<Long> getFailedRowNumbers() {
		// The live list, emptied by the next load.
		return failedRowNumbers;
	}

	public SQLWarning getWarnings() {
		return warnings.getWarning();
	}
}
