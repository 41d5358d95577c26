/*
 * Hands a query result from a producer thread to a consumer through a bounded blocking queue,
 * either as one copied Result or as a stream of row-block navigators, optional metadata and a
 * closing Result. start must run first: it applies the session's row limit, sizes or reuses the
 * queue, links the result to this context and resets the progress flags. The producers (run, add)
 * give each navigator a base row equal to the rows already queued, so row numbers continue across
 * blocks. The consumers (next, nextRow, collect, drain) block on take, treat a Result object as
 * the end of the stream, and report failures as error Results instead of throwing.
 */
package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandrautil.LogUtil;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

public class AsyncContext implements Runnable
{
	final EngineSession connection;
	Result result;
	private ArrayBlockingQueue<Object> queue;
	int capacity;
	
	/**
	 * Added to the base row of every Result a consumer rebuilds from a navigator.
	 */
	volatile long offset;
	int rowCount;
	/**
	 * Running total of rows given to queued navigators, used as the next block's base row; start
	 * resets it to 0.
	 */
	int consumed;

	// Stored for reconstructing results
	private com.ellefen.cassandracloud.sql.result.ResultMetaData metadata;
	
	/**
	 * Set true by start and cleared only when a consumer takes a Result object, which ends the
	 * stream.
	 */
	boolean more;

	volatile boolean draining;
	/**
	 * True only while the last next() call returned a Result built from a block navigator.
	 */
	private boolean fromNavigator;

	final static int MODE_NONE = 0;
	final static int MODE_SINGLE = 1;
	
	final static int DEFAULT_QUEUE_SIZE = 20;
	
	AsyncContext(EngineSession connection)
	{
		this.connection = connection;
	}

	final void start(Result result)
	{
		this.result = result;
		
		int totalRows = result.getRowCount();
		// A maxRows of 0 means no limit, and a result is trimmed only when larger. For example,
		// 5000 rows with maxRows 1000 get a limit of 1000, so the re-read rowCount is 1000.
		if (connection.maxRows != 0 && totalRows > connection.maxRows)
		{
			result.setRowLimit(connection.maxRows);
		}
		rowCount = result.getRowCount();
		
		int queueSize = connection.asyncQueueSize;
		
		// A configured size of 0 asks for a size derived from maxRows and the row count.
		if (queueSize == 0)
		{
			if (connection.maxRows != 0 && rowCount != 0)
			{
				// This divides by the row count; no rows take the default size. For example,
				// maxRows 1000 and 10 rows gives 1000/10/4 = 25, which is capped at 20.
				queueSize = connection.maxRows / result.getRowCount() / 4;
				if (queueSize > DEFAULT_QUEUE_SIZE)
					queueSize = DEFAULT_QUEUE_SIZE;
			}
			else
				queueSize = DEFAULT_QUEUE_SIZE;
		}
		
		// The derived size can reach 0, for example maxRows 10 with 100 rows gives 10/100/4 = 0,
		// and ArrayBlockingQueue needs a capacity of at least 1.
		if (queueSize < 1)
			queueSize = 1;
		
		// The existing queue is kept when the wanted capacity matches the last one, so repeated
		// starts allocate nothing.
		if (queue == null || capacity != queueSize)
		{
			this.queue = new ArrayBlockingQueue<Object>(queueSize);
			capacity = queueSize;
		}
		
		this.result.asyncContext = this;
		this.more = true;
		this.draining = false;
		this.consumed = 0;
	}

	public void run()
	{
		// Delivers a copied result as a single queued Message. An interrupt replaces what is
		// queued by an error, so a consumer blocked in take does not wait forever.
		Result reply = connection.copyResult(result);
		
		try
		{
			if (connection.logger.isLoggable(Level.FINE))
			{
				connection.logBuilder.begin();
				reply.describe(connection.logBuilder, connection.logger, false);
				LogUtil.log(Level.FINE, connection.logger, "AsyncContext.addObject", connection.logBuilder.toString());
			}
						
			com.ellefen.cassandracloud.sql.navigator.Navigator navigator = reply.getNavigator();
			if (navigator != null) {
	    		// The single reply gets the base row of the rows counted so far, just as a
	    		// streamed block would.
	    		navigator.setBaseRow(consumed);
	    		consumed += navigator.getRowCount();
			}
			
			queue.put(reply);
		}
		catch (InterruptedException e)
		{
			if (connection.logger.isLoggable(Level.CONFIG))
			{
				connection.logger.logp(Level.FINE, connection.logger.getName(), "AsyncContext.run", "Result Put Interrupted", e);
			}
			// Clearing first leaves room, so the non-blocking offer of the error can succeed even
			// if the queue was full.
			queue.clear();
			queue.offer(Result.fromException(e));
		}
	}
	
	/**
	 * Queues one producer object, blocking while the queue is full. A navigator, given directly or
	 * inside a Result, first gets its base row: blocks of 50 and then 30 rows get base rows 0 and
	 * 50, and consumed ends at 80. An interrupt is rethrown as error 458.
	 */
	public void add(Object obj)
	{
		try
		{
			com.ellefen.cassandracloud.sql.navigator.Navigator navigator = null;
			
			if (obj instanceof com.ellefen.cassandracloud.sql.navigator.Navigator) {
				navigator = (com.ellefen.cassandracloud.sql.navigator.Navigator) obj;
			} else if (obj instanceof Result) {
				navigator = ((Result) obj).getNavigator();
			}
			if (navigator != null) {
	    		navigator.setBaseRow(consumed);
	    		consumed += navigator.getRowCount();
			}
			
			if (connection.logger.isLoggable(Level.FINE))
			{
				connection.logBuilder.begin();
				if (obj instanceof com.ellefen.cassandracloud.sql.result.ResultMetaData) {
					connection.logBuilder.field("queueCapacity", capacity);
					((com.ellefen.cassandracloud.sql.result.ResultMetaData) obj).describe(connection.logBuilder, connection.logger);
				} else if (obj instanceof com.ellefen.cassandracloud.sql.navigator.Navigator) {
					((com.ellefen.cassandracloud.sql.navigator.Navigator) obj).describe(connection.logBuilder, connection.logger, null);
				} else if (obj instanceof Result) {
					((Result) obj).describe(connection.logBuilder, connection.logger, false);
				}
				LogUtil.log(Level.FINE, connection.logger, "AsyncContext.addObject", connection.logBuilder.toString());
			}
			
			queue.put(obj);
		}
		catch (InterruptedException e)
		{
			throw ErrorCheck.wrap(458, e);
		}
	}
	
	/**
	 * Returns one step of the stream. A leading metadata object is stored and the following item
	 * is taken in its place. A block navigator becomes a type 1 Result and leaves more set, while
	 * a Result ends the stream and is returned as it is. Any other object, or any failure, comes
	 * back as an error Result.
	 */
	public Result next()
	{
		fromNavigator = false;
		Object obj;
		try
		{
			obj = queue.take();
			if (obj instanceof com.ellefen.cassandracloud.sql.result.ResultMetaData) {
				metadata = (com.ellefen.cassandracloud.sql.result.ResultMetaData) obj;
				obj = queue.take();
			}
			if (obj instanceof com.ellefen.cassandracloud.sql.navigator.BlockNavigator) {
				Result res =  Result.fromNavigator((com.ellefen.cassandracloud.sql.navigator.BlockNavigator) obj);
				res.metaData = metadata;
				res.shiftBaseRow(offset);
				res.resultType = 1;
				fromNavigator = true;
				return res;
			}
			if (!(obj instanceof Result)) {
				throw ErrorCheck.error(458);
			}
			Result res = (Result) obj;
			more = false;
			return res;
		}
		catch (Throwable t)
		{
			return Result.fromException(t);
		}
	}
	
	/**
	 * Like next, but it does not take in metadata, so any object other than a block navigator or a
	 * Result yields an error Result. A closing result set is rebuilt from its navigator as a type
	 * 0 Result with the stored metadata and offset.
	 */
	public Result nextRow()
	{
		Object obj;
		try
		{
			obj = queue.take();
			if (obj instanceof com.ellefen.cassandracloud.sql.navigator.BlockNavigator) {
				Result res =  Result.fromNavigator((com.ellefen.cassandracloud.sql.navigator.BlockNavigator) obj);
				res.metaData = metadata;
				res.shiftBaseRow(offset);
				res.resultType = 1;
				return res;
			}
			if (!(obj instanceof Result)) {
				throw ErrorCheck.error(458);
			}
			Result res = (Result) obj;
			more = false;
			if (!res.isResultSet()) {
				return res;
			}
			Result res2 = Result.fromNavigator(res.getNavigator());
			res2.metaData = metadata;
			res2.shiftBaseRow(offset);
			res2.resultType = 0;
			return res2;
		}
		catch (Throwable t)
		{
			return Result.fromException(t);
		}
	}
	

	/**
	 * Takes items until the closing Result and merges every row block into one navigator. An error
	 * Result is returned at once, and any other non-result-set Result is only logged. On success
	 * the merged Result goes into connection.results and null is returned.
	 */
	public Result collect()
	{
		com.ellefen.cassandracloud.sql.navigator.BlockNavigator navigator = null;
		
		Object obj;
		try
		{
			for (;;)
			{
				obj = queue.take();
				if (obj instanceof com.ellefen.cassandracloud.sql.navigator.BlockNavigator) {
					navigator = merge(navigator, (com.ellefen.cassandracloud.sql.navigator.BlockNavigator) obj);
				} else if (obj instanceof Result) {
					Result res = (Result) obj;
					more = false;
					if (res.isResultSet()) {
						navigator = merge(navigator, (com.ellefen.cassandracloud.sql.navigator.BlockNavigator) res.getNavigator());
					} else if (res.isError()) {
						return res;
					} else {
						if (connection.logger.isLoggable(Level.CONFIG))
						{
							com.ellefen.cassandracloud.sql.lib.LogBuilder log = new com.ellefen.cassandracloud.sql.lib.LogBuilder(connection.logger);
							log.begin("Unexepected async result");
							res.describe(log, connection.logger, false);
							log.write("AsyncContext.clearResult");
						}
					}
				}
				// Only a Result object clears more, so the loop ends right after the closing
				// Result.
				if (! more)
					break;
			}
			Result res = Result.fromNavigator(navigator);
			res.metaData = metadata;
			res.shiftBaseRow(offset);
			connection.results.add(res);
			return null;
		}
		catch (Throwable t)
		{
			return Result.fromException(t);
		}
	}

	// moves the remaining rows of the second navigator into the first one
	private final com.ellefen.cassandracloud.sql.navigator.BlockNavigator merge(com.ellefen.cassandracloud.sql.navigator.BlockNavigator target, com.ellefen.cassandracloud.sql.navigator.BlockNavigator block)
	{
		// The first block becomes the target itself, and only later blocks are copied row by row.
		if (target == null) {
			return block;
		}
		while (block.hasNext()) {
			target.add(block.nextRow());
		}
		return target;
	}
	
	/**
	 * Sets draining, then discards queued navigators and metadata until the closing Result
	 * arrives, and returns Result.EMPTY.
	 */
	public Result drain()
	{
		draining = true;
		Object obj;
		try {
			for (;;)
			{
				obj = queue.take();
				if (obj instanceof Result) {
					more = false;
					break;
				}
			}
			return Result.EMPTY;
		}
		catch (Throwable t)
		{
			return Result.fromException(t);
		}
	}
}
