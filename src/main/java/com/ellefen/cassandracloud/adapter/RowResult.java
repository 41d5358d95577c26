package com.ellefen.cassandracloud.adapter;

/**
 * Defines the result of executing a row operation.
 * <p>
 * A row result consists of a return code and additional messages that may be
 * needed if the operation was not successful.
 */
public class RowResult
{
	/**
	 * Version info: populated by source control.
	 */
	static String revision =
		"$Revision$";

	/**
	 * Index of the batch this row belongs to.
	 */
	private final int batch;

	/**
	 * Index of the row within its batch.
	 */
	private final int row;

	/**
	 * Error message to return via JDBC, if required.
	 */
	private String message;

	/**
	 * SQLSTATE code to return via JDBC, if required.
	 */
	private String sqlState;

	/**
	 * Error code to return via JDBC, if any.
	 */
	private int errorNo;

	/**
	 * Initialize the status and batch.
	 */
	public RowResult(int batch, int row)
	{
		this.batch = batch;
		this.row = row;
	}

	/**
	 * Copy constructor method with the batch info.
	 */
	public RowResult(int blockRows, RowResult other)
	{
		// Create row number relative to the total result.

		this.batch = 0;
		// Folds a per-block index into one index over the whole result, e.g. blockRows 100, other
		// batch 2, row 5 gives row 205, with batch reset to 0.
		this.row = blockRows * other.batch + other.row;

		// Error details are carried over unchanged; only the position is rebased.
		this.message = other.message;
		this.sqlState = other.sqlState;
		this.errorNo = other.errorNo;
	}

	/**
	 * Batch this row operation was part of.
	 */
	public int getBatchIndex()
	{
		return batch;
	}

	/**
	 * Index of the operation that generated this row.
	 */
	public int getRowIndex()
	{
		return row;
	}

	/**
	 * Set an appropriate server error message.
	 */
	public void setMessage(String setting)
	{
		message = setting;
	}

	/**
	 * Retrieve the current error message.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Set an appropriate SQLSTATE code.
	 */
	public void setSqlState(String setting)
	{
		sqlState = setting;
	}

	/**
	 * Retrieve the current SQLSTATE code.
	 */
	public String getSqlState()
	{
		return sqlState;
	}

	/**
	 * Set an appropriate error code.
	 */
	public void setErrorNo(int setting)
	{
		errorNo = setting;
	}

	/**
	 * Retrieve the current error code.
	 */
	public int getErrorCode()
	{
		return errorNo;
	}
}
