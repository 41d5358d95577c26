package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.adapter.metadata.AbstractColumnList;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.adapter.metadata.MapDefinition;
import com.ellefen.cassandracloud.adapter.metadata.BindingSet;
import com.ellefen.cassandracloud.adapter.metadata.MetaDatabase;
import com.ellefen.cassandracloud.adapter.metadata.OptionSet;
import com.ellefen.cassandracloud.adapter.metadata.TableCatalog;
import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.adapter.query.QueryExpression;
import com.ellefen.cassandracloud.adapter.query.SelectBlock;
import com.ellefen.cassandracloud.adapter.schematool.Schema;
import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.StatementSettings;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.ColumnRef;
import com.ellefen.cassandrautil.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * Manages communication between the middle and adapter layer.
 */
public abstract class Listener
{
	/**
	 * Revision information for source control.
	 */
	static String revision =
		"$Revision$";

	/**
	 * State for workaround on class loader priority.
	 */
	private static int workaroundState = -1;

	/**
	 * Alternative class loader to give priority to the application.
	 */
	private static DelegatingClassLoader workaroundLoader = null;

	/**
	 * Context information required to operate.
	 */
	private final AdapterContext context;

	/**
	 * Reference to data source metadata.
	 */
	protected final MetaDatabase metaDatabase;

	/**
	 * The SQL view of the data source.
	 */
	protected TableCatalog tables;

	/**
	 * Advanced options overriding generic defaults or settings.
	 */
	protected OptionSet optionSet;

	/**
	 * Common logger for tracing and other output.
	 */
	protected final Logger logger;

	/**
	 * Execution mode of the listener (default true).
	 */
	protected boolean enabled = true;

	/**
	 * Factory to help generate SqlException instances and messages.
	 */
	public ErrorFactory errors;

	/**
	 * If true, the listener was cancelled.
	 */
	protected boolean cancelled = false;

	/**
	 * Maps operation type to its name for logging.
	 */
	private static String[] OPERATION_NAMES =
		new String[] { "INSERT", "DELETE", "UPDATE", "UPSERT"};

	/**
	 * Establish a listener with internal state.
	 */
	public Listener(AdapterContext context, MetaDatabase database)
	{
		this.context = context;
		this.logger = context.getLogger();
		this.metaDatabase = database;

		// Set up the factory for error objects.

		this.errors = createErrors();
	}

	/**
	 * Create an error factory (or subclass) to be used by this listener.
	 */
	public ErrorFactory createErrors()
	{
		return new ErrorFactory(this.logger);
	}

	/**
	 * Return true if the row limit has been exceeded.
	 * <p>
	 * If the limit has been exceeded, an error is reported.
	 *
	 * @return false if the limit has not been exceeded for this session
	 */
	public boolean checkRowLimit()
	{
		LimitCounter count = this.context.getLimits();

		// Add one row to the total and compare it with the limit.

		if (count.batchSize == 1)
			return false;

		// Only tests whether one more row would pass the limit; the counter is not incremented
		// here.
		if (count.count + 1 > count.limit)
		{
			// The error goes to the context rather than being thrown, so the caller must act on
			// the true result.
			reportError(ErrorCheck.error(9088));
			return true;
		}

		return false;
	}

	/**
	 * Set execution mode for the listener.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Get execution mode for the listener.
	 */
	public boolean isEnabled()
	{
		return this.enabled;
	}

	/**
	 * Set the advanced options overriding the defaults.
	 */
	public void setOptionSet(OptionSet setting)
	{
		this.optionSet = setting;
	}

	/**
	 * Retrieve the active set of advanced options.
	 */
	public OptionSet getOptionSet()
	{
		return this.optionSet;
	}

	/**
	 * Get the row limit counter of the context.
	 */
	public LimitCounter getLimitCounter()
	{
		return context.getLimits();
	}

	/**
	 * Return the connection this listener belongs to.
	 */
	public EngineSession getSession()
	{
		return this.context.getListener();
	}

	/**
	 * Return the current adapter context.
	 */
	public AdapterContext getContext()
	{
		return this.context;
	}

	/**
	 * Record the SQL view of the data source.
	 */
	public void setTables(TableCatalog tables)
	{
		this.tables = tables;
	}

	/**
	 * Return the schema map the listener was opened for.
	 */
	public MapDefinition getMapInfo()
	{
		return this.metaDatabase.getMap();
	}

	/**
	 * True when the schema is to be refreshed from the data source.
	 */
	public boolean isRefresh()
	{
		return getOptions().isSchemaRefresh();
	}

	public Logger getLogger()
	{
		return this.logger;
	}

	public ErrorFactory getErrorFactory()
	{
		return this.errors;
	}

	/**
	 * Update context by reporting an error to the user.
	 */
	public void reportError(DriverException error)
	{
		this.context.reportError(error);
	}

	/**
	 * Update listener state based on parsed user options.
	 */
	public abstract void setOptions(AdapterOptions parsed)
		throws DriverException;

	/**
	 * Prepare the listener.
	 */
	public abstract void prepare() throws DriverException;

	/**
	 * Close what the listener opened to the data source.
	 */
	public abstract void close();

	/**
	 * Link to the current parent provider.
	 */
	public abstract AdapterProvider getProvider();

	/**
	 * Access options that apply to the listener.
	 */
	public abstract BaseOptions getOptions();

	/**
	 * Build and execute a query into a record set of data.
	 */
	public abstract RowBuffer openBuffer(
		SelectBlock cursor, long limit,	boolean hasPrimaryKey)
			throws DriverException;

	/**
	 * Build, but do not execute a query.
	 */
	public abstract String buildQuery(SelectBlock cursor)
		throws DriverException;

	/**
	 * If true, the select block can be executed by the Listener.
	 */
	public boolean canExecute(SelectBlock cursor)
		throws DriverException
	{
		return true;
	}

	/**
	 * Estimate the number of rows in a table.
	 */
	public abstract long countRows(TableMetadata table);

	/**
	 * True when the instance has been cancelled.
	 */
	public boolean isCancelled()
	{
		return this.cancelled;
	}

	/**
	 * Return a record set that can be used to access the specified metadata.
	 */
	public abstract RecordSet createRecordSet(
		TableMetadata info, AbstractColumnList[] metadata, Object[] others)
			throws DriverException;

	/**
	 * Access information about the tables present in the catalog and schema.
	 */
	public abstract TableMetadata[] getTables() throws DriverException;

	/**
	 * Drop (remove) a table from the catalog and schema.
	 */
	public abstract void dropTable(TableMetadata table)
		throws DriverException;

	/**
	 * Execute a batch of row updates.
	 */
	public abstract int execute(RowBatch updates)
		throws DriverException;

	/**
	 * Maximum rows to return.
	 */
	public abstract int getMaxRows();

	/**
	 * Set the maximum number of rows to return.
	 */
	public abstract void setMaxRows(int value);

	/**
	 * Return the fetch size.
	 */
	public abstract int getFetchSize();

	/**
	 * Return the timeout period before canceling a query.
	 */
	public abstract int getQueryTimeout();

	/**
	 * Maximum bytes to obtain.
	 */
	public abstract long getMaxBytes();

	/**
	 * Maximum bytes to obtain.
	 */
	public abstract void setMaxBytes(long value);

	/**
	 * Set the cursor type.
	 */
	public abstract void setCursorType(int value);

	/**
	 * Get the cursor type.
	 */
	public abstract int getCursorType();

	/**
	 * Set the concurrency.
	 */
	public abstract void setConcurrency(int value);

	/**
	 * Get the concurrency.
	 */
	public abstract int getConcurrency();

	/**
	 * Set the holdability.
	 */
	public abstract void setHoldability(int value);

	/**
	 * Get the holdability.
	 */
	public abstract int getHoldability();

	/**
	 * Normalize a size setting.
	 */
	public abstract int normalizeSize(int value);

	/**
	 * Open a cursor (result set) for the specified access.
	 */
	public abstract ResultCursor openCursor(ResultCursor.RowDescriptor desc)
		throws DriverException;

	/**
	 * Map the columns of a database to the data source.
	 */
	public abstract HashMap<String,Integer> getColumnMap(
		BaseMetaData database)
		throws DriverException;

	/**
	 * Map the metadata in a table to fields on the data source.
	 */
	public abstract HashMap<String,Integer> getTableMap(
		TableMetadata table, boolean isCorrelated)
		throws DriverException;

	/**
	 * Map a join from a parent to this table.
	 */
	public abstract HashMap<String,Integer> getJoinMap(
		TableMetadata table, AbstractSession parent, int flags)
		throws DriverException;

	/**
	 * Return a mapping for a field.
	 */
	public abstract HashMap<String,Integer> getFieldMap(
		FieldMetadata field)
		throws DriverException;

	/**
	 * Map keys for rows in a table.
	 */
	public abstract HashMap<String,Integer> getKeyMap(
		TableMetadata table, FieldMetadata field, BindingSet key)
		throws DriverException;

	/**
	 * Return the total number of rows.
	 */
	public abstract long getRowTotal()
		throws DriverException;

	/**
	 * Fetch a batch of records from a filter on a table.
	 */
	public abstract RowBuffer query(
		TableMetadata table, QueryExpression predicate, long limit)
		throws DriverException;

	/**
	 * Return a statement setting by its position: 0 max rows, 1 fetch size, 2 query timeout,
	 * 3 cursor type, 4 concurrency, 5 holdability.
	 */
	public int valueAt(int offset)
	{
		switch (offset)
		{
		case 0:
			return getMaxRows();
		case 1:
			return getFetchSize();
		case 2:
			return getQueryTimeout();
		case 3:
			return getCursorType();
		case 4:
			return getConcurrency();
		case 5:
			return getHoldability();
		default:
			throw this.errors.badIndex(offset);
		}
	}

	/**
	 * Return the name of the catalog.
	 */
	public abstract String getCatalogName();

	/**
	 * Return the name of the schema.
	 */
	public abstract String getSchemaName();

	/**
	 * Execute a native DDL statement; not supported by default.
	 */
	public void executeNativeDdl(String sql)
	{
		// Unchecked, so callers need not declare it; subclasses that support native DDL must
		// override.
		throw ErrorCheck.uncheckedError(5581, "NATIVE DDL");
	}

	/**
	 * If true, the data source supports filters for certain operations.
	 */
	public boolean supportsFilter(SelectBlock cursor, QueryExpression node)
	{
		return false;
	}

	/**
	 * If true, the data source supports filters for certain operations.
	 */
	public boolean supportsFilters(SelectBlock cursor, QueryExpression[] predicate)
	{
		return false;
	}

	/**
	 * If true, the data source supports sorting for certain operations.
	 */
	public boolean supportsSort(SelectBlock cursor, QueryExpression[] sort)
	{
		return false;
	}

	/**
	 * If true, the data source or service supports the join.
	 */
	public boolean supportsJoin(
		SelectBlock cursor, QueryExpression[] parentSort, QueryExpression predicate)
	{
		return false;
	}

	/**
	 * If true, the data source or service can execute the select block.
	 */
	public boolean isAllowed(SelectBlock cursor)
	{
		return true;
	}

	/**
	 * If true, the data source or service supports projecting the selected
	 * column.
	 */
	public boolean supportsSelect(SelectBlock cursor, ColumnRef column)
	{
		return false;
	}

	/**
	 * Update the specified rows in the select block.
	 *
	 * @throws UnsupportedOperationException always -- subclasses must implement
	 *      the method -- do not call super.updateRows(...)
	 */
	public void updateRows(SelectBlock cursor, int start, int end)
	{
		// Unlike the other defaults this one never succeeds, so calling super from an override
		// always throws.
		throw new UnsupportedOperationException("This method must be implemented in the adapter layer, even if the data source does not support it --");
	}

	/**
	 * Log rows defined by the batch, starting at an offset.
	 */
	protected void logRows(RowBatch batch, int offset, int length)
	{
		// resultType is 1-based, 1 to 4 mapping to INSERT, DELETE, UPDATE, UPSERT; any other value
		// throws ArrayIndexOutOfBoundsException.
		String opName = OPERATION_NAMES[batch.resultType - 1];
		StringBuilder buf = new StringBuilder();

		for (int i = 0; i < length; i++)
		{
			Object[] row = batch.rows[i + offset];
			buf.append(opName);
			buf.append("(");
			buf.append(batch.table.getKeyRef().getName());
			buf.append(")-Row#:");
			// Row numbers restart at 1 for each call, relative to offset, not the batch start.
			buf.append(i + 1);
			buf.append(";");

			for (int j = 0; j < batch.columns.length; j++)
			{
				// For inserts, only the columns listed in sortIndexes are logged.

				if (batch.resultType == RowBatch.INSERT &&
					Arrays.binarySearch(batch.sortIndexes, j) < 0)
				{
					continue;
				}

				buf.append(batch.columns[j].getColumn().getName());
				buf.append("=");
				buf.append(row[j]);
				buf.append(";");
			}

			logger.finest(buf.toString());
			// Reuses the builder so each row is logged as its own message.
			buf.setLength(0);
		}
	}

	/**
	 * Log the result of an error processing a row update.
	 */
	protected void logFailure(RowBatch batch, int position, RowResult result)
	{
		String opName = OPERATION_NAMES[batch.resultType - 1];
		StringBuilder buf = new StringBuilder();

		buf.append(opName);
		buf.append("-Row#:");
		// position is zero-based; the log shows it one-based.
		buf.append(position + 1);
		buf.append(" FAILED: ");
		buf.append(result.getMessage());
		buf.append(" SQLSTATE: ");
		buf.append(result.getSqlState());
		buf.append(" ERROR NO: ");
		buf.append(result.getErrorCode());

		logger.finer(buf.toString());
	}

	/**
	 * Run a batch using the equivalent cursor operation.
	 */
	protected int runBatch(RowBatch batch)
		throws DriverException
	{
		int changeCount = 0;
		ArrayList<RowResult> errors = new ArrayList<RowResult>();

		int[] keyIndexes = batch.sortIndexes;

		// Break any batches with more rows than the cursor can handle.

		int maxRows = this.normalizeSize(-1);
		RowBatch[] splitBatches = batch.split(maxRows);

		int operationType = batch.resultType;

		// Keys are written back into the rows for inserts and upserts when
		// key indexes are present.

		boolean savePointers =
			keyIndexes.length > 0 &&
			(operationType == RowBatch.INSERT ||
			 operationType == RowBatch.UPSERT);

		ResultCursor.RowDescriptor desc = new ResultCursor.RowDescriptor(
			batch.table, batch.columns, batch.keyInfo, null,
			operationType,
			-1,
			savePointers,
			0);

		// Prepare and run the transaction.

		ResultCursor session = this.openCursor(desc);
		// Opened before the try, so a failing open skips the finally cleanup.
		session.open();

		try
		{
			for (int i = 0; i < splitBatches.length; i++)
			{
				RowBatch block = splitBatches[i];
				session.fetch(block);

				int count = block.getRowCount();

				for (int j = 0; j < count; j++)
				{
					RowResult status = block.getRow(j);

					// If we are executing more than one batch, adjust row index
					// values to be relative to the global result.

					if (i > 0)
						status = new RowResult(maxRows, status);

					batch.addRow(status);
				}
			}

			// Type 1 collects the change count and any row errors into the list.
			changeCount = session.fetchInto(1, errors);
		}
		finally
		{
			// The type 2 fetch runs whenever the cursor reports it is done, even if the loop
			// threw.
			if (session.isDone())
			{
				session.fetchInto(2, errors);
			}
		}

		int count = errors.size();

		// Error results are appended after the per-block statuses, so batch holds both.
		for (int i = 0; i < count; i++)
		{
			batch.addRow(errors.get(i));
		}

		// Extract keys if required.

		if (savePointers)
		{
			Object[] keys = session.getParameterValues();
			// Exactly one key entry per batch row is required, in row order.
			ErrorCheck.check(keys.length == batch.rows.length);

			for (int j = 0; j < keys.length; j++)
			{
				Object[] dst = batch.rows[j];
				Object[] src = (Object[])keys[j];

				// A null key array marks a failed row; its values are left untouched.
				if (src == null)
				{
					// Failed row result: no key processing necessary.

					continue;
				}

				for (int k = 0; k < keyIndexes.length; k++)
				{
					// Key k goes into the column at keyIndexes[k], so the order of sortIndexes
					// must match the key order.
					dst[keyIndexes[k]] = src[k];
				}
			}
		}

		return changeCount;
	}

	/**
	 * Create an instance of XMLInputFactory after applying the class loader
	 * workaround.
	 */
	public static XMLInputFactory createInputFactory()
	{
		Listener.ensureClassLoaderWorkaround();
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entities are turned off on every input factory built here.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/**
	 * Create an instance of XMLOutputFactory after applying the class loader
	 * workaround.
	 */
	public static XMLOutputFactory createOutputFactory()
	{
		Listener.ensureClassLoaderWorkaround();
		return XMLOutputFactory.newInstance();
	}

	/**
	 * Create an instance of XMLEventFactory after applying the class loader
	 * workaround.
	 */
	public static XMLEventFactory createEventFactory()
	{
		Listener.ensureClassLoaderWorkaround();
		return XMLEventFactory.newInstance();
	}

	/**
	 * Install the delegating context class loader, if the workaround is enabled.
	 */
	public static void ensureClassLoaderWorkaround()
	{
		// -1 means the system property has not been read yet; it is read once and cached as 1 or
		// 0.
		if (Listener.workaroundState == -1)
		{
			boolean enable =
				Listener.readFlag("ELLEFEN.enableClassLoaderWorkaround", true);

			Listener.workaroundState = enable ? 1 : 0;
		}

		if (Listener.workaroundState != 1)
			return;

		try
		{
			ClassLoader origin = Thread.currentThread().getContextClassLoader();

			// Nothing is installed if the thread already uses the delegating loader or this
			// class's own loader.
			if (origin != Listener.workaroundLoader && origin != Listener.class.getClassLoader())
			{
				// The cached loader is reused only when it wraps this same context loader;
				// otherwise a new one replaces the cache.
				if (Listener.workaroundLoader != null && Listener.workaroundLoader.getPrimary() == origin)
				{
					// Use existing delegating loader.
				}
				else
				{
					// Do not wrap a delegating loader in another one.

					String className = origin.getClass().getName();

					// Compares by class name so a delegating loader from another loader is
					// unwrapped too, via its parent.
					if (className.equals(DelegatingClassLoader.class.getName()))
					{
						origin = origin.getParent();
					}

					Listener.workaroundLoader = new DelegatingClassLoader(origin, Listener.class.getClassLoader());
				}

				// Changes the context loader of the calling thread only, and does not restore it
				// afterwards.
				Thread.currentThread().setContextClassLoader(Listener.workaroundLoader);
			}
		}
		catch (Throwable e)
		{
			// Ignore failures; the context class loader stays as it is.
		}
	}

	/**
	 * Read a Java property as a boolean flag, overriding the default.
	 */
	static boolean readFlag(final String name, final boolean fallback)
	{
		final PrivilegedAction<Boolean> action = new PrivilegedAction<Boolean>()
		{
			@Override
			public Boolean run()
			{
				// Missing property gives the fallback; any present value other than "true",
				// ignoring case, gives false.
				String value = System.getProperty(name);
					
				if (value == null)
					return fallback;

				return Boolean.parseBoolean(value);
			}
		};
			
		// Runs privileged so a security manager does not block reading the property.
		return AccessController.doPrivileged(action);
	}

	/**
	 * If 0, return the default value of the settings.
	 */
	public int resolveLimit(int value, StatementSettings context)
	{
		// Zero means unset and takes the settings default; negative values pass through unchanged.
		if (value == 0) {
			return context.getDefaultValue();
		}

		return value;
	}

	/**
	 * Provide data source-specific adapter name.
	 */
	public String getAlias()
	{
		return null;
	}

	/**
	 * Set the name of this connection's base catalog; does nothing by default.
	 */
	public void setCatalog(String value)
		throws DriverException
	{
	}

	/**
	 * Throw an exception if the value is negative.
	 *
	 * @return value argument, if non-negative
	 */
	public int checkNonNegative(int value)
		throws DriverException
	{
		// Zero is accepted; only negatives raise the error.
		if (value < 0)
			throw ErrorFactory.createError(9093);

		return value;
	}

	/**
	 * @return null, or provider-defined schemas
	 */
	public List<Schema> getExtraSchemas()
	{
		return null;
	}

	/**
	 * Reject an operation type of SELECT.
	 */
	public void rejectSelect(String operationType)
	{
		// Case-insensitive match; the error reports the type in upper case.
		if (operationType.equalsIgnoreCase("SELECT"))
			throw ErrorCheck.uncheckedError(9555, operationType.toUpperCase());
	}

	/**
	 * Class loader that tries a primary loader first and falls back to a
	 * secondary one.
	 */
	public static class DelegatingClassLoader extends ClassLoader
	{
		/**
		 * The first loader to try.
		 */
		private ClassLoader primary;

		/**
		 * The fallback loader.
		 */
		private ClassLoader secondary;

		/**
		 * Chain one class loader to another both for class and resource
		 * resolution.
		 */
		public DelegatingClassLoader(ClassLoader primary, ClassLoader secondary)
		{
			this.primary = primary;
			this.secondary = secondary;
		}

		/**
		 * Assertion settings are applied to both loaders so they stay in step.
		 */
		@Override
		public synchronized void clearAssertionStatus()
		{
			this.primary.clearAssertionStatus();
			this.secondary.clearAssertionStatus();
		}
	
		@Override
		public URL getResource(String name)
		{
			URL resource = null;

			try
			{
				resource = this.primary.getResource(name);

				if (resource != null)
					return resource;
			}
			catch (Throwable e)
			{
				// Ignore if the method does not work for the resource.
			}
			
			return this.secondary.getResource(name);
		}

		@Override
		public InputStream getResourceAsStream(String name)
		{
			InputStream stream = null;

			try
			{
				stream = ResourceLoader.getResourceAsStream(this.primary, name);

				if (stream != null)
					return stream;
			}
			catch (Throwable e)
			{
				// Ignore if the method does not work for the resource.
			}
			
			return ResourceLoader.getResourceAsStream(this.secondary, name);
		}

		@Override
		public Enumeration<URL> getResources(String name)
			throws IOException
		{
			Enumeration<URL> resources = null;

			try
			{
				resources = this.primary.getResources(name);

				// An empty enumeration counts as not found, so results are never merged from both
				// loaders.
				if (resources != null && resources.hasMoreElements())
					return resources;
			}
			catch (Throwable e)
			{
				// Ignore if the method does not work for the resource.
			}
			
			return this.secondary.getResources(name);
		}

		@Override
		public Class<?> loadClass(String name)
			throws ClassNotFoundException
		{
			Class<?> loadedClass = null;

			try
			{
				loadedClass = this.primary.loadClass(name);

				// Failures from secondary are not caught and reach the caller.
				if (loadedClass != null)
					return loadedClass;
			}
			catch (Throwable e)
			{
				// Ignore if the method does not work for the class.
			}
			
			return this.secondary.loadClass(name);
		}

		@Override
		public synchronized void setClassAssertionStatus(
			String name, boolean enabled)
		{
			this.primary.setClassAssertionStatus(name, enabled);
			this.secondary.setClassAssertionStatus(name, enabled);
		}

		@Override
		public synchronized void setDefaultAssertionStatus(boolean enabled)
		{
			this.primary.setDefaultAssertionStatus(enabled);
			this.secondary.setDefaultAssertionStatus(enabled);
		}

		@Override
		public synchronized void setPackageAssertionStatus(
			String name, boolean enabled)
		{
			this.primary.setPackageAssertionStatus(name, enabled);
			this.secondary.setPackageAssertionStatus(name, enabled);
		}

		/**
		 * @return preferred class loader
		 */
		public ClassLoader getPrimary()
		{
			return this.primary;
		}
	}
}
