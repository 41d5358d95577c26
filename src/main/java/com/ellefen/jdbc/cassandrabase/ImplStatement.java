package com.ellefen.jdbc.cassandrabase;

import java.sql.SQLException;
import java.util.Vector;

/**
 * The engine side of a statement, driven by BaseStatement and BasePreparedStatement.
 */
public abstract class ImplStatement {
	/**
	 * Null until init runs, so init must come before anything adds warnings.
	 */
	protected Warnings warningHolder;
	protected int describeParameters;
	/** Parameter sets: one for an execute, one per row for a batch. */
	protected Vector<ParameterSet> batchParameters;
	/**
	 * Set by setStatement; an override should keep this field set.
	 */
	protected ParsedStatement parsedSql;
	protected int maxRows;
	protected boolean batchMode;

	/**
	 * The warnings take their texts from the messages of the given factory.
	 */
	public void init(ExceptionFactory exceptions) {
		warningHolder = new Warnings(exceptions);
	}

	public void setStatement(ParsedStatement statement) throws SQLException {
		parsedSql = statement;
	}

	public abstract void close() throws SQLException;

	public abstract String getCursorName() throws SQLException;

	public abstract void describeColumns(ParameterSet description) throws SQLException;

	public abstract ColumnList bindParameters(ColumnList params) throws SQLException;

	/** Prepares the statement. */
	public abstract void prepare() throws SQLException;

	public abstract boolean hasResultSet() throws SQLException;

	public abstract void executeBatch() throws SQLException;

	public abstract int[] getBatchCounts() throws SQLException;

	public abstract void execute() throws SQLException;

	public abstract void copyStateTo(ImplResultSet copyTo) throws SQLException;

	public abstract ImplResultSet copy() throws SQLException;

	/** 2 when the last execute gave rows, 3 when it gave a count; then 1 until the next execute. */
	public abstract int consumeState() throws SQLException;

	public abstract int getUpdateCount() throws SQLException;

	public abstract ColumnList getParameterMeta() throws SQLException;

	public abstract ImplResultSet getBatchRows() throws SQLException;

	public abstract void fetchOutParams() throws SQLException;

	public abstract StatementContext getContext();
}
