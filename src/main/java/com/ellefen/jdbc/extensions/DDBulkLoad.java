package com.ellefen.jdbc.extensions;

import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;

/**
 * Bulk load of the rows of a ResultSet into a table, from BaseConnectionInternal.getBulkLoad().
 */
public interface DDBulkLoad {
	void setTableName(String tableName);

	void setOperation(String operation);

	void setBulkOptions(String options);

	void setBatchSize(long batchSize);

	void setMaxRows(long maxRows);

	void setErrorTolerance(long errorTolerance);

	void setRowOffset(long rowOffset);

	void setErrorLog(Writer errorLog);

	/**
	 * Loads the rows; returns the number of rows inserted.
	 */
	long load(ResultSet source) throws SQLException;

	long getProcessedRows();

	List<Long> getFailedRowNumbers();

	SQLWarning getWarnings();
}
