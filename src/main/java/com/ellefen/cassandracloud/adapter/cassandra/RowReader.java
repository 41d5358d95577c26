package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.RowBuffer;
import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.adapter.query.SelectBlock;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.types.DataType;
import com.ellefen.cassandrautil.LogUtil;
import com.ellefen.cassandrautil.ProtocolSession;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the rows of a select block from the protocol stream. A top-level reader
 * fetches further pages as needed and owns one nested reader per child block.
 */

public class RowReader extends AbstractRowSet implements RowBuffer {
	private static String revision =
		"$Revision$";
	static final Object[] EMPTY_ARGS = new Object[0];

	private Logger logger = null;

	private StringBuilder logBuffer;

	/** Index of the current row within the current page */
	private int rowIndex = -1;

	/** Number of rows in the current page */
	private int rowNumber;

	/** Number of values reported by the last complex column reader */
	private int remainingInRow;

	private int rowCounter;

	private boolean exhausted;

	private boolean lastRow;

	/** TRUE for an embedded row, which won't fetch pages */
	private boolean nested;

	private SelectBlock query;

	private CassandraProtocol cursor;

	/** Readers for the child blocks (NULL for nested) */
	private RowReader[] children;

	public ProtocolSession session;

	private RowRange resultInfo;
	/** Maximum number of rows to return, if positive */
	private int rowLimit;
	/** Rows still to be read and discarded before returning any */
	private int rowsToSkip;
	private int rowsReturned = 0;

	public RowReader(CassandraSession c, CassandraProtocol cursor, SelectBlock query, boolean nestedCells) {
		super(query, false);

		nested = nestedCells;
		this.query = query;

		this.cursor = cursor;

		session = c.socket.factory;

		if (c.getLogger().isLoggable(Level.FINER)) {
			logger = c.getLogger();
			logBuffer = new StringBuilder();
		}

		// A top-level reader creates nested readers for the child blocks and marks the last one
		if ( ! nested) {
			int kids = query.getChildCount();
			if (0 != kids) {
				children = new RowReader[kids];
				for (int i = 0; i < kids; i++) {
					SelectBlock child = query.getChildBlock(i);
					children[i] = new RowReader(c, this.cursor, child, true);
				}

				// Only the last child is flagged lastRow, and that flag is passed to the handlers.
				children[kids - 1].lastRow = true;
			}
		}

		if (null != logger && logger.isLoggable(Level.FINER)) {
			if ( ! query.hasMetadata()) {
				logResult();
			}
		}

		resultInfo = (RowRange) this.query.getUserData();

		if (null != resultInfo) {
			// With no row range, the limit and offset stay 0, so every row is returned.
			rowLimit = resultInfo.getLimit();
			rowsToSkip = resultInfo.getOffset();
		}
	}

	/**
	 * A reader of all the columns of a table, returning at most limit rows when limit is positive.
	 */
	public RowReader(CassandraSession c, CassandraProtocol cursor, TableMetadata table, int limit) {
		super(table);
		this.cursor = cursor;
		session = c.socket.factory;
		rowLimit = limit;
		if (c.getLogger().isLoggable(Level.FINER)) {
			logger = c.getLogger();
			logBuffer = new StringBuilder();
		}
	}

	/**
	 * Resets the reader and its nested readers for a new page of rows.
	 */
	public void reset(int rows, int columns) throws DriverException {
		rowIndex = -1;
		remainingInRow = -1;
		rowCounter = 0;
		rowNumber = rows;

		initColumns(columns);

		exhausted = false;

		if ( ! nested) {
			int kids = null == children ? 0 : children.length;
			if (0 != kids) {
				for (int i = 0; i < kids; i++) {
					RowReader child = children[i];
					// Each child restarts with one row and the column count of its own query.
					child.reset(1, child.query.columns.size());
				}

				children[kids - 1].lastRow = true;
			} else {
				// With no children, the top-level reader itself becomes the last row.
				lastRow = true;
			}
		}
	}

	/**
	 * Helper for logging for FINER output only
	 */
	private final void logResult() {
		logBuffer.setLength(0);
		appendResult(logBuffer);
		LogUtil.log(Level.FINER, logger, "reader", logBuffer.toString());
	}

	final void appendResult(StringBuilder out) {
		out.append("RESULT(");
		out.append(super.source.getName());
		out.append(":");
		appendColumns(out);
		out.append(")");
	}

	/**
	 * Helper for logging a row read
	 */
	private final void logRead() {
		logBuffer.setLength(0);
		logBuffer.append("READ(");
		logBuffer.append(super.source.getName());
		logBuffer.append(":");
		logBuffer.append(rowNumber);
		appendValues(logBuffer);
		logBuffer.append(")");
		LogUtil.log(Level.FINER, logger, "reader", logBuffer.toString());
	}

	public boolean isExhausted() {
		return exhausted;
	}

	@Override
	public int getChildCount() {
		// Nested and childless readers have no children.
		return null == children ? 0 : children.length;
	}

	@Override
	public RowBuffer getChildBuffer(int n) throws DriverException {
		return children[n];
	}

	/**
	 * Reads the next row, applying the row offset and limit.
	 */
	@Override
	public boolean next() throws DriverException {
		if (exhausted) {
			return false;
		}

		// Read and discard the leading rows
		while (0 < rowsToSkip) {
			boolean validRow = readRow();
			if ( ! validRow) {
				return validRow;
			}

			rowsToSkip--;
		}

		// Return no more than the limit
		if (0 < rowLimit) {
			if (rowsReturned < rowLimit) {
				boolean validRow = readRow();
				if (validRow) {
					rowsReturned++;
				}
				return validRow;
			} else {
				// After the limit is reached the cursor is finished and the reader stays
				// exhausted.
				cursor.finishResult();
				exhausted = true;
				return false;
			}
		}

		return readRow();
	}


	/**
	 * Reads the values of the next row. Returns false when no rows are left,
	 * or, for a nested reader, when the current collection is finished.
	 */
	public boolean readRow() throws DriverException {

		// While a complex column still has values, the current row is returned again without
		// decoding; rowCounter counts the repeats.
		if (-1 < remainingInRow) {
			if (rowCounter++ < remainingInRow) {
				return true;
			}
			if (nested) {
				remainingInRow = -1;
				return false;
			}
		}

		// Repeat the pass while a complex column reports no values
		int state = 0;
		// state stays 0 only when a complex column has no values; the loop then reads the whole
		// next row again.
		while (0 == state) {
			if ( ! nested) {
				// At the end of the page, fetch the next one
				if (rowNumber == rowIndex + 1) {
					// fetchNextPage returns the row count of the next page; 0 ends the result.
					int rows = cursor.fetchNextPage();

					if (0 == rows) {
						cursor.finishResult();

						exhausted = true;
						return false;
					}

					rowIndex = -1;
					rowNumber = rows;
				}

				rowIndex++;

				cursor.consumeRow();
			}

			state = 1;

			for (int i = 0; i < super.columnCount; i++) {
				CassandraColumn column = super.columns[i];
				int kind = column.complexFieldType;
				if (CassandraColumn.KIND_NONE == kind) {
					if (column.tupleIndex > 0) {
						// For tuple members, first is true when the data type differs from the
						// previous column's, so a shared tuple type decodes its header once.
						boolean first = i == 0 || (super.columns[i - 1].dataType != column.dataType);
						super.values[i] = column.dataType.decode(
							cursor.channel,
							column.tupleIndex,
							first
						);
					} else {
						super.values[i] = column.dataType.decode(cursor.channel);
					}
					continue;
				}

				// KIND_NESTED is decoded raw, with no per-element handling.
				if (CassandraColumn.KIND_NESTED == kind) {
					super.values[i] = column.dataType.formatValue(cursor.channel);
					continue;
				}

				ProtocolHandler reader;

				if (CassandraColumn.KIND_MAP_KEY == kind) {
					// Readers are cached in values[i] and reused for later rows.
					reader = (ProtocolHandler) super.values[i];

					// A following member column shares the same reader
					if (i + 1 < super.columnCount && CassandraColumn.KIND_MAP_VALUE == super.columns[i + 1].complexFieldType) {
						if (null == reader) {
							kind |= CassandraColumn.KIND_MAP_VALUE;
							column.resolveType();
							reader = cursor.createReader(session, column, super.columns[i + 1]);
						}
						super.values[i] = reader;
						super.values[++i] = reader;
					} else if (null == reader) {
						reader = cursor.createReader(session, column, null);
						super.values[i] = reader;
					}
				} else if (CassandraColumn.KIND_MAP_VALUE == kind) {
					reader = (ProtocolHandler) super.values[i];

					if (null == reader) {
						reader = cursor.createReader(session, null, super.columns[i]);
						super.values[i] = reader;
					}
				} else if (CassandraColumn.KIND_LIST == kind) {
					reader = (ProtocolHandler) super.values[i];

					// A KIND_LIST column followed by a KIND_LIST_ID column likewise shares one
					// reader across both slots.
					boolean withListId = i + 1 < super.columnCount && CassandraColumn.KIND_LIST_ID == super.columns[i + 1].complexFieldType;
					if (withListId) {
						if (null == reader) {
							kind |= CassandraColumn.KIND_LIST_ID;
							reader = cursor.createReader(session, column, withListId);
						}
						super.values[i] = reader;
						super.values[++i] = reader;
					} else if (null == reader) {
						reader = cursor.createReader(session, column, withListId);
						super.values[i] = reader;
					}
				} else {
					reader = (ProtocolHandler) super.values[i];
					if (null == reader) {
						reader = cursor.createReader(session, column);
						super.values[i] = reader;
					}
				}

				remainingInRow = reader.execute(cursor.channel.stream, column, lastRow);

				// Zero values means this row contributes nothing: nested readers end the
				// collection, and a top-level reader moves on to the next row once the rest of this
				// row is read, fetching a page if needed.
				if (remainingInRow == 0) {
					rowCounter = 0;

					if (nested) {
						remainingInRow = -1;
						return false;
					}

					// Skip to the next row and read it from the start
					state = 0;
				} else {
					// One value has already been delivered by this read.
					rowCounter = 1;
				}
			}
		}

		if (null != logger && logger.isLoggable(Level.FINEST)) {
			logRead();
		}

		return true;
	}

	/**
	 * Finishes the cursor unless the reader is nested or already exhausted.
	 */
	@Override
	public void close() throws DriverException {
		// An exhausted reader has already finished the cursor, and nested readers leave it to
		// their parent.
		if (exhausted || nested) {
			return;
		}

		cursor.finishResult();
	}

	@Override
	public Object getObject(String colName, DataType dt) throws DriverException {
		return null;
	}

	@Override
	public long getLastRowId() throws DriverException {
		return 0L;
	}

	@Override
	public boolean wasNull() throws DriverException {
		return false;
	}
}
