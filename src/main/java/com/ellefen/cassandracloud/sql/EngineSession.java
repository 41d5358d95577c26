package com.ellefen.cassandracloud.sql;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import com.ellefen.cassandracloud.adapter.AdapterContext;
import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.sql.lib.FileStore;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.lib.LogBuilder;
import com.ellefen.cassandracloud.sql.navigator.BlockNavigator;
import com.ellefen.cassandracloud.sql.navigator.RowIterator;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.navigator.RowSetNavigator;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.persist.Persister;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.result.ResultMetaData;

/**
 * A session of the engine: it compiles and runs the statements that requests carry and keeps the
 * prepared ones. Neither process nor execute throws; a failure is an error result.
 */
public class EngineSession
{
    public final Database database;

    public Logger logger = Logger.getLogger("com.ellefen.cassandracloud.sql");

    public int maxRows;

    public int asyncQueueSize = 20;

    public boolean embedded;

    public final LogBuilder logBuilder = new LogBuilder(logger);

    /** Results collected by a FETCHALL, taken by its reply. */
    public final ArrayDeque<Result> results = new ArrayDeque<Result>();

    /** The asynchronous results being fetched, by statement id. */
    private final HashMap<Long, AsyncContext> streams = new HashMap<Long, AsyncContext>();

    public QueryCompiler compiler;

    public final SessionContext context;

    public final ContextStack contextStack = new ContextStack();

    public final PersistManager persistManager = new PersistManager();

    public final ActiveStatement activeStatement = new ActiveStatement();

    public final Database.LockManager lockManager;

    private final HashMap<Long, CompiledStatement> statements = new HashMap<Long, CompiledStatement>();

    private long lastId;

    private final ArrayList<DriverException> warnings = new ArrayList<DriverException>();

    /** Rows a sort keeps in memory before it spills to the temp directory; never 0. */
    public int sortRowLimit = 100000;

    /** Bytes a sort keeps in memory before it spills; 0 means no memory limit. */
    public long sortMemoryLimit;

    public EngineSession(Database database, DatabaseProperties settings)
    {
        this.database    = database;
        this.context     = new SessionContext(settings);
        // Without a database, the session gets a lock manager of its own.
        this.lockManager = database == null ? new Database.LockManager() : database.lockManager;
    }

    public EngineSession(DatabaseProperties settings)
    {
        this(null, settings);
    }

    public int getSortRowLimit()
    {
        return sortRowLimit;
    }

    public long getSortMemoryLimit()
    {
        return sortMemoryLimit;
    }

    public Result execute(Result request)
    {
        return process(request);
    }

    /**
     * Takes the warnings not yet chained to a reply.
     */
    public DriverException[] getWarnings()
    {
        DriverException[] pending = warnings.toArray(DriverException.EMPTY_ARRAY);

        // The list is cleared after the copy is taken, so each warning is handed out only once.
        warnings.clear();

        return pending;
    }

    /**
     * The session has no named cursors.
     */
    public String getCursorName()
    {
        return null;
    }

    /**
     * Keeps a warning (from the adapter) for the next reply.
     */
    public void addWarning(DriverException warning)
    {
        warnings.add(warning);
    }

    /**
     * The entries of the adapter that serves this session's tables; set once its database is
     * opened.
     */
    public AdapterContext adapterContext;

    /**
     * Ends the session: its adapter entries close what they opened.
     */
    public void close()
    {
        for (int i = 0; adapterContext != null && i < adapterContext.size(); i++)
        {
            adapterContext.get(i).close();
        }
    }

    /**
     * The adapter entry registered under the table's name, or else the first entry.
     */
    public Listener getListener(TableMetadata table)
    {
        Listener listener = adapterContext.findByName(table.getName());

        return listener != null ? listener : adapterContext.get(0);
    }

    /**
     * Where the adapter keeps its files: the directory the cloudpersistenceinfo property names,
     * or else the working directory.
     */
    public FileStore getFileStore()
    {
        return new FileStore(context.settings.getProperty("cloudpersistenceinfo", "."));
    }

    /**
     * The prefix of the connection URLs this session serves.
     */
    public String getUrlPrefix()
    {
        return "jdbc:";
    }

    /**
     * Records the case the adapter's options give to identifiers.
     */
    public void setIdentifierCase(int identifierCase)
    {
        if (database != null)
        {
            database.identifierCase = identifierCase;
        }
    }

    /**
     * Serves one request: PREPARE (30), EXECUTE (33), EXECDIRECT (34), BATCHEXECUTE (35) or
     * CLOSE (36). The warnings raised meanwhile are chained to the reply as type 19.
     */
    public Result process(Result request)
    {
        // dispatch catches every Throwable, so there is always a reply for the warnings to be
        // chained to.
        Result reply = dispatch(request);

        for (DriverException warning : warnings)
        {
            Result r = Result.newErrorResult(warning, null);

            r.type = 19;
            reply.addChainedResult(r);
        }

        // The list is cleared so that the warnings are not chained again to the next reply.
        warnings.clear();

        return reply;
    }

    private Result dispatch(Result request)
    {
        try
        {
            switch (request.type)
            {
                case 30 :
                {
                    CompiledStatement statement = compile(request.getSql());

                    // One counter hands out ids for prepared statements, streams and bulk jobs, so
                    // within a session no two of them share an id. The first id is 1.
                    statements.put(++lastId, statement);

                    // The last argument is -1 for a query and 0 for any other statement.
                    return Result.newPrepareResponse(lastId,
                        statement instanceof QueryStatement ? ((QueryNode) statement.rootNode).metaData : null,
                        ResultMetaData.of(statement.parameters, statement.parameters.length),
                        statement instanceof QueryStatement ? -1 : 0);
                }

                case 33 :
                    return executeStatement(statement(request.getStatementId()),
                        request.getParameterValues(), request.getMaxRows());

                case 34 :
                    if (request.isAsync())
                    {
                        return stream(compile(request.getSql()), request);
                    }

                    return executeStatement(compile(request.getSql()), null, request.getMaxRows());

                case 35 :
                    return executeBatch(statement(request.getStatementId()), request.getNavigator());

                case 36 :
                {
                    // CLOSE removes whatever is registered under the id, whether it is a prepared
                    // statement or a stream. A stream that still has rows is drained first.
                    statements.remove(request.getStatementId());

                    AsyncContext stream = streams.remove(request.getStatementId());
                    Result drained = stream != null && stream.more ? stream.drain() : Result.EMPTY;

                    // A fresh reply, as warnings get chained to it.
                    return drained.isError() ? drained : Result.newUpdateCount(0);
                }
                case 37 :
                case 38 :
                    // Request 38 fetches all remaining rows; request 37 fetches the next block.
                    return fetch(request.getStatementId(), request.type == 38);

                case 22 :
                case 23 :
                case 24 :
                case 25 :
                    return bulk(request);

                default :
                    throw ErrorCheck.error(9519);
            }
        }
        catch (Throwable t)
        {
            // Any failure, including an Error, becomes an error result that carries the request's
            // SQL.
            return Result.newErrorResult(t, request.getSql());
        }
    }

    private CompiledStatement statement(long id)
    {
        CompiledStatement statement = statements.get(id);

        if (statement == null)
        {
            throw ErrorCheck.error(5511, Long.toString(id));
        }

        return statement;
    }

    CompiledStatement compile(String sql)
    {
        StatementCompiler compiler = new StatementCompiler(this, new Tokenizer(database),
            new QueryCompiler.CompileContext());

        // The compiler is stored on the session before compiling. DerivedTable.withSnapshot takes
        // its compile context from connection.compiler.
        this.compiler = compiler;

        return compiler.compileStatement(sql);
    }

    /**
     * Runs a statement with these parameter values; its derived tables are filled afresh.
     */
    Result executeStatement(CompiledStatement statement, Object[] values, int maxRows)
    {
        this.maxRows                  = maxRows;
        context.parameterValues       = values;
        // A new array, sized to the statement's range count, is made for each execution, so no
        // range row carries over from the previous run.
        context.rangeIterators        = new RowIterator[statement.rangeCount];
        activeStatement.statement     = statement;

        // Clearing done makes each derived table fill again during this execution.
        for (DerivedTable table : statement.subqueries)
        {
            table.resetDone();
        }

        return statement.execute(this);
    }

    /**
     * Runs a query whose rows the client fetches in blocks of the request's fetch size; a
     * producer thread hands them over through an AsyncContext. The reply is the first block.
     */
    private Result stream(CompiledStatement statement, Result request)
    {
        Result result = executeStatement(statement, null, request.getMaxRows());

        // Update counts and errors are returned at once, without a stream.
        if (!result.isData())
        {
            return result;
        }

        AsyncContext stream = new AsyncContext(this);

        result.fetchSize = request.fetchSize;
        stream.start(result);
        // The stream is registered before its thread starts, so the fetch below can find it under
        // lastId.
        streams.put(++lastId, stream);

        Thread producer = new Thread(stream, "AsyncContext " + lastId);

        // As a daemon thread, the producer does not keep the JVM running.
        producer.setDaemon(true);
        producer.start();

        return fetch(lastId, false);
    }

    /**
     * The next block of an asynchronous result, or all its rows left; the block that ends the
     * result ends the stream.
     */
    private Result fetch(long id, boolean all)
    {
        AsyncContext stream = streams.get(id);

        if (stream == null)
        {
            throw ErrorCheck.error(5511, Long.toString(id));
        }

        Result reply = all ? stream.collect() : stream.next();

        if (reply == null)
        {
            // When the stream gives no block, the reply is taken from the results collected by a
            // FETCHALL.
            reply = results.poll();
        }

        if (!stream.more)
        {
            // Once the stream has no more rows, its id is dropped, and later fetches with that id
            // fail with error 5511.
            streams.remove(id);
        }

        if (reply.isData())
        {
            // The reply's navigator is tagged with the stream id, so the client can ask for the
            // next block.
            reply.getNavigator().statementId = id;
        }

        return reply;
    }

    /**
     * Hands the rows of a streamed result to its AsyncContext: the columns, then blocks of the
     * fetch size (0: one block). The last block, returned, ends the stream; a drain stops it early.
     */
    public Result copyResult(Result result)
    {
        AsyncContext stream = result.asyncContext;

        try
        {
            RowNavigator rows = result.getNavigator();
            BlockNavigator block = new BlockNavigator();

            stream.add(result.metaData);
            rows.beforeFirst();

            // Draining is checked before each row, so a drain stops the copy at the next row.
            while (!stream.draining && rows.next())
            {
                // A full block is handed over before the next row is added. With a fetch size of
                // 100 and 250 rows, two blocks of 100 go to the stream and the returned last block
                // holds 50. With 0 rows, the last block is empty.
                if (result.fetchSize > 0 && block.size() == result.fetchSize)
                {
                    stream.add(block);

                    block = new BlockNavigator();
                }

                block.add(rows.getCurrent());
            }

            Result last = Result.fromNavigator(block);

            last.metaData = result.metaData;

            return last;
        }
        catch (Throwable t)
        {
            // This runs on the producer thread, so a failure is returned as a result rather than
            // thrown.
            return Result.fromException(t);
        }
    }

    /**
     * Runs the statement once per parameter row. The reply holds one count per row; a failed row
     * counts -3 and its error is chained to the reply.
     */
    private Result executeBatch(CompiledStatement statement, RowNavigator rows)
    {
        RowNavigator counts = new RowNavigator();
        Result reply = new Result(5);

        reply.navigator = counts;
        rows.beforeFirst();

        while (rows.next())
        {
            // Each row runs without a row limit.
            Result result = executeStatement(statement, rows.getCurrent(), 0);

            if (result.isData())
            {
                // A statement that returns rows cannot be part of a batch; that row fails with
                // error 5514.
                result = Result.newErrorResult(ErrorCheck.error(5514), statement.sql);
            }

            if (result.isError())
            {
                reply.addChainedResult(result);
            }

            // There is exactly one count per parameter row, in row order, so the position of a -3
            // identifies the row that failed.
            counts.add(new Object[] { result.isError() ? -3 : result.getUpdateCount() });
        }

        return reply;
    }

    /**
     * The table named; tables come from the catalog of the database's adapter.
     */
    TableReference findTable(String schema, String name)
    {
        TableReference table = database == null ? null
            : database.catalog.getTable(schema, name, context.settings.getProperty("clouddefaultschema"));

        if (table == null)
        {
            throw ErrorCheck.error(5503, schema == null ? name : schema + '.' + name);
        }

        return table;
    }

    public TableReference getSchemaObject(Names.ObjectName id)
    {
        return findTable(id.schema == null ? null : id.schema.name, id.name);
    }

    /** The user of connect requests that name none, as the native host gave it. */
    private static volatile String defaultUser;

    /**
     * Keeps the user a native host starts with for its connect requests that name none.
     */
    public static void initialize(String user, String url)
    {
        // A null or empty user leaves the earlier default in place. The url is not used.
        if (user != null && !user.isEmpty())
        {
            defaultUser = user;
        }
    }

    /**
     * The driver's name in a URL: the part after jdbc:<vendor>: (jdbc:x:cassandra://... gives
     * cassandra), else cassandra.
     */
    public static String getDriverName(String url)
    {
        String[] parts = url == null ? new String[0] : url.split(":", 4);

        return parts.length == 4 && parts[0].equalsIgnoreCase("jdbc") ? parts[2] : "cassandra";
    }

    /**
     * Checks a connect request: the property bag must name the adapter and the database. The
     * reply (CONNECT_ACK) hands on the bag and the password option to SessionFactory.create.
     */
    public static Result connect(Logger logger, ErrorFactory errors, Result request)
    {
        DatabaseProperties info = request.getConnectInfo();

        // The default user is used only when the request names no user.
        if (info.getProperty("clouduser") == null && defaultUser != null)
        {
            info.setProperty("clouduser", defaultUser);
        }

        if (info.getProperty("cloudadapter") == null || info.getProperty("database") == null)
        {
            return Result.newErrorResult(ErrorFactory.missingValue(), null);
        }

        return Result.newConnectResponse(info, request.getConnectOptions());
    }

    /** The target table of each bulk load job, by handle. */
    private final HashMap<Long, IndexTableReference> bulkJobs = new HashMap<Long, IndexTableReference>();

    /**
     * The requests of a bulk load: 22 starts a job on the table its text names (BULK INSERT id
     * table options) and replies with the job's handle, the table's columns and the row {id,
     * batch size}; 23 inserts a batch of full rows and replies with a row {index, code, message,
     * SQLSTATE} for each rejected one; 24 finishes or aborts the job, whose batches are already
     * applied; 25 drops it.
     */
    private Result bulk(Result request)
    {
        RowNavigator rows = new RowNavigator();

        if (request.type == 22)
        {
            StatementCompiler compiler = new StatementCompiler(this, new Tokenizer(database),
                new QueryCompiler.CompileContext());

            compiler.reset(request.getSql());
            compiler.advance();
            compiler.expect("BULK");
            compiler.expect("INSERT");

            // The id is the token that follows INSERT. It is read before advance moves on to the
            // table name.
            String id = compiler.tokens.text;

            compiler.advance();

            TableReference table = compiler.tableName();

            if (!table.isIndexTable())
            {
                throw ErrorCheck.error(5558, table.getName().toString());
            }

            ColumnValue[] columns = new ColumnValue[table.getRowWidth()];

            for (int i = 0; i < columns.length; i++)
            {
                columns[i] = table.getColumn(i);
            }

            bulkJobs.put(++lastId, (IndexTableReference) table);
            // The batch size is the bulkbatchsize setting, 1000 when it is not set.
            rows.add(new Object[] { id, context.settings.getIntProperty("bulkbatchsize", 1000) });

            return Result.newBulkResponse(lastId, ResultMetaData.of(columns, columns.length), rows);
        }

        IndexTableReference target = bulkJobs.get(request.getStatementId());

        if (target == null)
        {
            throw ErrorCheck.error(5511, Long.toString(request.getStatementId()));
        }

        if (request.type == 23)
        {
            RowSetNavigator batch = new RowSetNavigator(1101);
            RowNavigator in = request.getNavigator();
            boolean[] all = new boolean[target.getRowWidth()];

            Arrays.fill(all, true);
            in.beforeFirst();

            while (in.next())
            {
                // The row is cloned so that converting values does not write into the request's
                // row.
                Object[] row = in.getCurrent().clone();

                for (int i = 0; i < row.length; i++)
                {
                    // Every value is converted to its column's type, so no row may be longer than
                    // the table's column list.
                    row[i] = target.columnTypes[i].convert(this, row[i], null);
                }

                batch.add(row);
            }

            // An empty batch skips applyBatch and rejects nothing.
            DriverException[] errors = batch.size() == 0 ? new DriverException[0]
                : target.applyBatch(this, batch, null, all, null);

            if (target.cache != null)
            {
                // The cache is marked stale after every batch, so later reads load the inserted
                // rows.
                target.cache.markStale();
            }

            for (int i = 0; i < errors.length; i++)
            {
                if (errors[i] != null)
                {
                    // i is the row's position within this batch, not within the whole job.
                    rows.add(new Object[] { i, errors[i].getErrorCode(), errors[i].getMessage(),
                        errors[i].getSqlState() });
                }
            }
        }
        else if (request.type == 25)
        {
            // Only 25 removes the job. A 24 changes nothing here, and the job stays registered.
            bulkJobs.remove(request.getStatementId());
        }

        return Result.newBulkResponse(request.getStatementId(), ResultMetaData.of(ColumnValue.EMPTY_ARRAY, 0), rows);
    }

    /**
     * The state of the request being run: the settings, the current row of each range and the
     * parameter values.
     */
    public static class SessionContext
    {
        public final DatabaseProperties settings;

        public RowIterator[] rangeIterators = new RowIterator[0];

        public Object[] parameterValues;

        SessionContext(DatabaseProperties settings)
        {
            this.settings = settings;
        }
    }

    /**
     * Saves and restores the range rows around the filling of a derived table.
     */
    public class ContextStack
    {
        private final ArrayList<RowIterator[]> saved = new ArrayList<RowIterator[]>();

        public void push()
        {
            // The array is copied, so later changes to the session's range rows do not reach the
            // saved copy.
            saved.add(Arrays.copyOf(context.rangeIterators, context.rangeIterators.length));
        }

        public void pop()
        {
            // Each pop must match an earlier push; pop restores the most recently saved range
            // rows.
            context.rangeIterators = saved.remove(saved.size() - 1);
        }
    }

    /**
     * Hands out a table's row store, emptied, to fill it.
     */
    public class PersistManager
    {
        public Persister getPersister(TableReference table)
        {
            Persister store = table.getRowStore(EngineSession.this);

            // The store is emptied so that filling replaces its rows instead of adding to them.
            store.clear();

            return store;
        }
    }

    /**
     * The statement being run.
     */
    public static class ActiveStatement
    {
        public CompiledStatement statement;
    }
}
