/*
 * Collects SQLWarnings for later reading: addWarning builds one from a numbered message with the
 * driver prefix, add turns any SQLException into a warning that keeps its state, code and cause,
 * and clear empties the chain.
 */
package com.ellefen.jdbc.cassandrabase;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Chain of warnings reported by getWarnings().
 */
public class Warnings {
	private final ExceptionFactory exceptions;
	private SQLWarning first;

	public Warnings(ExceptionFactory exceptions) {
		this.exceptions = exceptions;
	}

	public void addWarning(int number, String args[], String sqlState, int code) {
		add(new SQLWarning(exceptions.getMessages().getMessage(number, args, true), sqlState, code));
	}

	public void add(SQLException e) {
		SQLWarning warning = (e instanceof SQLWarning) ? (SQLWarning) e
			: new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
		// setNextWarning on the head appends to the end of the existing chain, so warnings stay in
		// the order they were added.
		if (first == null)
			first = warning;
		else
			first.setNextWarning(warning);
	}

	public SQLWarning getWarning() {
		return first;
	}

	public void clear() {
		first = null;
	}
}
