/*
 * Keeps one native Cassandra connection for an adapter listener and runs its reads and writes over
 * it. The constructor connects at once: it negotiates the protocol version downwards, logs in and
 * reads the server version, and prepare checks the login deadline it sets. Reads build a CQL
 * SELECT from a query block or a table, run it through a new CassandraProtocol on the shared
 * socket and return a RowReader over the result. Writes go through CassandraCursor, whose ?
 * markers carry the bytes that serialize produces, while appendValue renders values as CQL
 * literals instead. Record sets and dropping tables are refused with errors.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.AdapterContext;
import com.ellefen.cassandracloud.adapter.AdapterOptions;
import com.ellefen.cassandracloud.adapter.AdapterProvider;
import com.ellefen.cassandracloud.adapter.BaseMetaData;
import com.ellefen.cassandracloud.adapter.BaseOptions;
import com.ellefen.cassandracloud.adapter.ErrorFactory;
import com.ellefen.cassandracloud.adapter.LimitCounter;
import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.RecordSet;
import com.ellefen.cassandracloud.adapter.ResultCursor;
import com.ellefen.cassandracloud.adapter.RowBatch;
import com.ellefen.cassandracloud.adapter.RowBuffer;
import com.ellefen.cassandracloud.adapter.AbstractSession;
import com.ellefen.cassandracloud.adapter.cassandra.network.NativeConnection;
import com.ellefen.cassandracloud.adapter.cassandra.network.ConnectionContext;
import com.ellefen.cassandracloud.adapter.metadata.AbstractColumnList;
import com.ellefen.cassandracloud.adapter.metadata.BindingSet;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.adapter.metadata.MetaDatabase;
import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.adapter.query.QueryExpression;
import com.ellefen.cassandracloud.adapter.query.SelectBlock;
import com.ellefen.cassandracloud.adapter.schematool.NamingOptions;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.lib.DebugTracer;
import com.ellefen.cassandracloud.sql.types.BytesValue;
import com.ellefen.cassandracloud.sql.types.DateTimeValue;
import com.ellefen.cassandracloud.sql.types.DateValue;
import com.ellefen.cassandracloud.sql.types.TimeValue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Listener of the Cassandra adapter: one native connection, over which the metadata is read,
 * SELECT blocks are run and row batches are written. It is also the context the network layer
 * asks for its options, error factory and buffers.
 */
public class CassandraSession extends Listener implements ConnectionContext {

    private static String revision = "$Revision$";

    /** Rows per block when a batch is written. */
    static final int BATCH_SIZE = 1000;

    private final CassandraAdapter provider;
    private final CassandraOptions config;

    /** The socket every protocol session of this listener runs on. */
    public NativeConnection socket;

    /** True when the server keeps its schema in system_schema (Cassandra 3.0 and later). */
    public boolean schemaAvailable;

    /**
     * Filled by readVersion during connect; its version number then sets schemaAvailable and its
     * text feeds getServerVersion.
     */
    private final ServerVersion serverVersion = new ServerVersion();
    /**
     * Absolute deadline in epoch milliseconds, or 0 for no deadline; a login timeout of 30 seconds
     * gives now plus 30000.
     */
    private final long loginDeadline;
    private final DebugTracer tracer;

    /**
     * Only stored and returned here; setMaxRows passes the value through checkNonNegative before
     * storing it.
     */
    private int maxRows;
    private long maxBytes;
    /**
     * These three start at the forward-only, read-only and close-at-commit JDBC constants; this
     * class only stores and returns them.
     */
    private int cursorType = ResultSet.TYPE_FORWARD_ONLY;
    private int concurrency = ResultSet.CONCUR_READ_ONLY;
    private int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;

    public CassandraSession(CassandraAdapter provider, AdapterContext context,
            CassandraOptions config, MetaDatabase database) {
        super(context, database);
        this.provider = provider;
        this.config = config;
        // The tracer wraps the listener's logger and is what getConnectionInfo returns to the
        // network layer.
        this.tracer = new DebugTracer(logger);
        int timeout = config.getLoginTimeout();
        this.loginDeadline = timeout == 0 ? 0 : System.currentTimeMillis() + timeout * 1000L;
        // Connecting happens inside the constructor, so a failed version negotiation or login
        // makes construction itself fail; the timeout is passed in milliseconds.
        connect(timeout * 1000L);
    }

    /**
     * Opens the socket with the highest protocol version, falling back to the version the
     * server answers with, logs in and reads the server version.
     */
    private void connect(long timeout) {
        // Starts at the highest version the options name; each retry only goes down.
        int version = CassandraOptions.CQL_PROTOCOL_VERSION;
        while (true) {
            socket = new NativeConnection(this, (byte) version, timeout);
            CassandraProtocol protocol = CassandraProtocol.create(socket, config);
            try {
                // A server that rejects the version throws ProtocolVersionException carrying the
                // version it does speak.
                protocol.startup();
            } catch (ProtocolVersionException e) {
                socket.close();
                // Rethrows when the server offers a version below 2, or one not lower than the
                // version just tried, so the loop cannot spin: trying 4 with an answer of 3
                // retries with 3, while an answer of 4 ends with the error.
                if (e.getServerVersion() < 2 || e.getServerVersion() >= version) {
                    throw e;
                }
                version = e.getServerVersion();
                continue;
            }
            // After a successful startup, any RuntimeException from login or the version query
            // closes the socket before it propagates.
            try {
                protocol.authenticate(protocol.getAuthType(), config);
                serverVersion.readVersion(socket);
            } catch (RuntimeException e) {
                socket.close();
                throw e;
            }
            break;
        }
        // Set once per connection; a version number below 30000 leaves it false.
        schemaAvailable = serverVersion.getVersionNumber() >= 30000;
    }

    @Override
    public ErrorFactory createErrors() {
        // getErrorFactory casts the errors field to CassandraErrorFactory, so that cast holds only
        // while the errors come from this method.
        return new CassandraErrorFactory(this.logger);
    }

    @Override
    public CassandraErrorFactory getErrorFactory() {
        return (CassandraErrorFactory) this.errors;
    }

    /**
     * Fails once the login timeout has passed; the metadata load calls it between its queries.
     */
    public void checkLoginTimeout() {
        // A zero deadline disables the check; the comparison is strict, so the deadline
        // millisecond itself still passes.
        if (loginDeadline != 0 && System.currentTimeMillis() > loginDeadline) {
            throw getErrorFactory().createConnectionError("Login timeout expired");
        }
    }

    /**
     * The errors pending in the context, or null when there are none.
     */
    public DriverException[] getErrorsOrNull() {
        // Each error taken is handed back to recordError before it is returned, and an empty take
        // yields null rather than an empty array.
        DriverException[] pending = getContext().takeErrors();
        for (DriverException e : pending) {
            getContext().recordError(e);
        }
        return pending.length == 0 ? null : pending;
    }

    public String getServerVersion() {
        return serverVersion.getServerVersion();
    }

    /*
     * ConnectionContext
     */

    @Override
    public CassandraOptions getConfig() {
        return config;
    }

    @Override
    public StringBuilder getStringBuilder() {
        // Every buffer request allocates a fresh object; nothing is pooled or shared between
        // calls.
        return new StringBuilder();
    }

    @Override
    public byte[] getByteBuffer(int length) {
        return new byte[length];
    }

    @Override
    public char[] getCharBuffer(int length) {
        return new char[length];
    }

    @Override
    public DebugTracer getConnectionInfo() {
        return tracer;
    }

    @Override
    public int getVersion() {
        // The version the socket was opened with, which is the one left after any fallback in
        // connect.
        return socket.version;
    }

    @Override
    public void reset() {
    }

    @Override
    public LimitCounter getConnection() {
        return getLimitCounter();
    }

    /*
     * Listener
     */

    /**
     * Takes up the schema map's options; they record the release version of this server, which
     * the metadata reports (CassandraMetadata.getVersionString).
     */
    @Override
    public void setOptions(AdapterOptions parsed) {
        // The cast on the next step needs the parsed options to be CassandraConnectionOptions,
        // otherwise it throws ClassCastException; the version it stores is the text read during
        // connect.
        NamingOptions.setNameSuffix(parsed.getKeywordConflictSuffix());
        ((CassandraConnectionOptions) parsed).databaseVersion = getServerVersion();
    }

    @Override
    public void prepare() {
        // The only preparation is the login deadline check.
        checkLoginTimeout();
    }

    @Override
    public void close() {
        socket.close();
    }

    @Override
    public AdapterProvider getProvider() {
        return provider;
    }

    @Override
    public BaseOptions getOptions() {
        return config;
    }

    /**
     * Runs the SELECT of the block and returns the reader of its rows and of its child blocks.
     */
    @Override
    public RowBuffer openBuffer(SelectBlock cursor, long limit, boolean hasPrimaryKey) {
        // Only a positive limit sets a RowRange on the block, capped at Integer.MAX_VALUE: a limit
        // of 5000000000 becomes 2147483647, while 0 sets no range.
        if (limit > 0) {
            cursor.setUserData(new RowRange((int) Math.min(limit, Integer.MAX_VALUE), 0));
        }
        // Each query gets its own CassandraProtocol over the one socket, which is then passed to
        // the reader that decodes the rows from it.
        CassandraProtocol protocol = CassandraProtocol.create(socket, config);
        int rows = protocol.executeQuery(buildQuery(cursor), false);
        RowReader reader = new RowReader(this, protocol, cursor, false);
        // The int that executeQuery returns is passed to reset along with the block's column
        // count.
        reader.reset(rows, cursor.columnCount());
        return reader;
    }

    /**
     * SELECT of the block's columns, then those of its child blocks, from the table the block's
     * table is stored in; the WHERE clause holds what CassandraWhereBuilder can push down.
     */
    @Override
    public String buildQuery(SelectBlock cursor) {
        StringBuilder sql = new StringBuilder("SELECT ");
        // The block's own columns open the list; each child block's columns follow after a comma,
        // in child order.
        appendSelectList(sql, cursor.columns, true);
        for (int i = 0; i < cursor.getChildCount(); i++) {
            appendSelectList(sql, cursor.getChildBlock(i).columns, false);
        }
        return appendFrom(sql, cursor.getTableInfo(), cursor.getExpression());
    }

    private String appendFrom(StringBuilder sql, TableMetadata table, QueryExpression expression) {
        sql.append(" FROM ");
        // The cast needs the table's key reference to be a CassandraTable, which canExecute checks
        // for query blocks.
        appendTableName(sql, (CassandraTable) table.getKeyRef());
        if (expression != null) {
            // An empty result from the builder adds no WHERE and reads the whole table; any
            // non-empty one is sent with ALLOW FILTERING.
            StringBuilder where = new CassandraWhereBuilder(this, true).buildExpression(expression);
            if (where.length() > 0) {
                sql.append(" WHERE ").append(where).append(" ALLOW FILTERING");
            }
        }
        return sql.toString();
    }

    /**
     * One select item per value the reader decodes: a map key and value, a list value and its
     * position, and the members of a tuple share one item.
     */
    private static void appendSelectList(StringBuilder sql, List<FieldMetadata> columns, boolean first) {
        // previous moves on even for skipped columns, so a run of tuple members 1, 2 and 3 of one
        // data type collapses into the item of member 1.
        CassandraColumn previous = null;
        for (int i = 0; i < columns.size(); i++) {
            CassandraColumn column = (CassandraColumn) columns.get(i).getColumn();
            // A map value column right after a map key column shares its item, as does a list
            // position column right after a list value column; a tuple member with index 2 or more
            // is skipped when the column before it has the same data type.
            boolean shared = previous != null
                    && (column.complexFieldType == CassandraColumn.KIND_MAP_VALUE && previous.complexFieldType == CassandraColumn.KIND_MAP_KEY
                        || column.complexFieldType == CassandraColumn.KIND_LIST_ID && previous.complexFieldType == CassandraColumn.KIND_LIST
                        || column.tupleIndex > 1 && previous.dataType == column.dataType);
            previous = column;
            if (shared) {
                continue;
            }
            // first is true only for the opening list of the SELECT, so every later list starts
            // with a comma.
            if (!first) {
                sql.append(',');
            }
            first = false;
            // Tuple members are selected by their quoted native name, other columns by their
            // qualified name.
            sql.append(column.tupleIndex > 0 ? '"' + column.nativeName + '"' : column.qualifiedName);
        }
    }

    /**
     * The quoted keyspace and table name; a child table is stored in its parent table.
     */
    static void appendTableName(StringBuilder sql, CassandraTable table) {
        // For a child table the parent object name replaces the table name, while the keyspace
        // always comes from the parent package: keyspace ks with table t gives "ks"."t".
        String name = table.getParentObject() == null ? table.getName() : table.getParentObject();
        sql.append('"').append(table.getParentPackage().getName()).append("\".\"").append(name).append('"');
    }

    @Override
    public boolean canExecute(SelectBlock cursor) {
        // Only blocks whose table key reference is a CassandraTable run here; the casts in
        // buildQuery and appendFrom rely on this.
        return cursor.getTableInfo().getKeyRef() instanceof CassandraTable;
    }

    @Override
    public long countRows(TableMetadata table) {
        // Counts every row of the stored table, with no predicate.
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ");
        appendTableName(sql, (CassandraTable) table.getKeyRef());
        CassandraProtocol protocol = CassandraProtocol.create(socket, config);
        long count = 0;
        // When the result has a row, its first value is decoded as a bigint for the socket's
        // protocol version and the row is consumed; with no row the count stays 0, and
        // finishResult runs either way.
        if (protocol.executeQuery(sql.toString(), false) > 0) {
            count = (Long) new TypeRegistry(socket.version).lookup("bigint").decode(protocol.channel);
            protocol.consumeRow();
        }
        protocol.finishResult();
        return count;
    }

    @Override
    public RecordSet createRecordSet(TableMetadata info, AbstractColumnList[] metadata, Object[] others) {
        // Always fails; in this class rows are read only through openBuffer and query.
        throw this.errors.unsupportedOperation();
    }

    @Override
    public TableMetadata[] getTables() {
        // Copies the listener's table list into a new array in list order.
        TableMetadata[] result = new TableMetadata[tables.getCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tables.get(i);
        }
        return result;
    }

    @Override
    public void dropTable(TableMetadata table) {
        // Tables are never dropped through this class; the call always fails as read-only.
        throw this.errors.readOnly();
    }

    /**
     * Writes the batch through a CassandraCursor in blocks of BATCH_SIZE rows.
     */
    @Override
    public int execute(RowBatch updates) {
        return runBatch(updates);
    }

    @Override
    public int getMaxRows() {
        return maxRows;
    }

    @Override
    public void setMaxRows(int value) {
        maxRows = checkNonNegative(value);
    }

    @Override
    public int getFetchSize() {
        // Fetch size and query timeout both come from the connection options; this class has no
        // setter for them.
        return config.getNativeFetchSize();
    }

    @Override
    public int getQueryTimeout() {
        return config.getQueryTimeout();
    }

    @Override
    public long getMaxBytes() {
        return maxBytes;
    }

    @Override
    public void setMaxBytes(long value) {
        // Stored as given, without the checkNonNegative call that maxRows goes through.
        maxBytes = value;
    }

    @Override
    public void setCursorType(int value) {
        cursorType = value;
    }

    @Override
    public int getCursorType() {
        return cursorType;
    }

    @Override
    public void setConcurrency(int value) {
        concurrency = value;
    }

    @Override
    public int getConcurrency() {
        return concurrency;
    }

    @Override
    public void setHoldability(int value) {
        holdability = value;
    }

    @Override
    public int getHoldability() {
        return holdability;
    }

    /**
     * A size of 0 or less stands for the default block size.
     */
    @Override
    public int normalizeSize(int value) {
        // normalizeSize(0) and normalizeSize(-5) both give 1000, while normalizeSize(50) gives 50.
        return value <= 0 ? BATCH_SIZE : value;
    }

    @Override
    public ResultCursor openCursor(ResultCursor.RowDescriptor desc) {
        // Each descriptor gets a new cursor bound to this session.
        return new CassandraCursor(this, desc);
    }

    @Override
    public HashMap<String, Integer> getColumnMap(BaseMetaData database) {
        // Each of these map methods returns a new empty map on every call, so no name mappings
        // come from this class.
        return new HashMap<String, Integer>();
    }

    @Override
    public HashMap<String, Integer> getTableMap(TableMetadata table, boolean isCorrelated) {
        return new HashMap<String, Integer>();
    }

    @Override
    public HashMap<String, Integer> getJoinMap(TableMetadata table, AbstractSession parent, int flags) {
        return new HashMap<String, Integer>();
    }

    @Override
    public HashMap<String, Integer> getFieldMap(FieldMetadata field) {
        return new HashMap<String, Integer>();
    }

    @Override
    public HashMap<String, Integer> getKeyMap(TableMetadata table, FieldMetadata field, BindingSet key) {
        return new HashMap<String, Integer>();
    }

    @Override
    public long getRowTotal() {
        // The total comes from the listener's limit counter.
        return getLimitCounter().getCount();
    }

    /**
     * Reads all the columns of the table's rows that the predicate selects, as far as CQL can
     * select them.
     */
    @Override
    public RowBuffer query(TableMetadata table, QueryExpression predicate, long limit) {
        // Every field of the table in field order, so the reader's columns match the table's.
        ArrayList<FieldMetadata> columns = new ArrayList<FieldMetadata>();
        for (int i = 0; i < table.getFieldCount(); i++) {
            columns.add(table.getField(i));
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        appendSelectList(sql, columns, true);
        CassandraProtocol protocol = CassandraProtocol.create(socket, config);
        // A null predicate adds no WHERE clause.
        int rows = protocol.executeQuery(appendFrom(sql, table, predicate), false);
        // The limit is capped at Integer.MAX_VALUE and passed on even when it is 0 or negative,
        // unlike openBuffer, which sets no range for such limits.
        RowReader reader = new RowReader(this, protocol, table, (int) Math.min(limit, Integer.MAX_VALUE));
        reader.reset(rows, columns.size());
        return reader;
    }

    @Override
    public String getCatalogName() {
        // There is no catalog level; the keyspace from the options is reported as the schema.
        return null;
    }

    @Override
    public String getSchemaName() {
        return config.getKeyspaceName();
    }

    /**
     * Runs an INSERT, UPDATE or DELETE statement with the write consistency, with the values
     * (as serialize gives them) bound to its ? markers.
     */
    final void executeUpdate(String cql, byte[]... values) {
        CassandraProtocol protocol = CassandraProtocol.create(socket, config);
        // An empty value list is sent as null rather than as an empty array.
        protocol.executeUpdate(cql, values.length == 0 ? null : values);
    }

    /**
     * A value as the bytes of a value bound to a ? of the given Cassandra type code (as in
     * appendValue), or null for a null value; a value the type cannot hold is malformed.
     */
    static byte[] serialize(int type, Object value) {
        // A null value stays null so the marker is bound to a null.
        if (value == null) {
            return null;
        }
        // Parsing uses the trimmed text; some cases first check for a matching Java type and skip
        // parsing.
        String text = value.toString().trim();
        try {
            switch (type) {
            case 2: case 5:
                // Exact conversion: "12.0" becomes the 8-byte long 12, while "12.5" or a value
                // past the long range throws ArithmeticException and ends as a malformed-value
                // error.
                return ByteBuffer.allocate(8).putLong(new BigDecimal(text).longValueExact()).array();
            case 10:
                // The same exact conversion at 4 bytes here and at 2 and 1 bytes in the next
                // cases; 40000 fails the 2-byte case.
                return ByteBuffer.allocate(4).putInt(new BigDecimal(text).intValueExact()).array();
            case 23:
                return ByteBuffer.allocate(2).putShort(new BigDecimal(text).shortValueExact()).array();
            case 24:
                return new byte[] {new BigDecimal(text).byteValueExact()};
            case 15:
                // Minimal big-endian two's complement: 255 gives 0x00 0xFF, since a single 0xFF
                // would read as negative.
                return new BigDecimal(text).toBigIntegerExact().toByteArray();
            case 6:
                // A 4-byte scale followed by the unscaled integer: "1.50" has scale 2 and unscaled
                // 150, giving 00 00 00 02 00 96.
                BigDecimal decimal = new BigDecimal(text);
                byte[] unscaled = decimal.unscaledValue().toByteArray();
                return ByteBuffer.allocate(4 + unscaled.length).putInt(decimal.scale()).put(unscaled).array();
            case 7:
                // A Number converts directly; other values parse from text, so "NaN" and
                // "Infinity" are accepted as well.
                return ByteBuffer.allocate(8).putDouble(value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text)).array();
            case 8:
                return ByteBuffer.allocate(4).putFloat(value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(text)).array();
            case 3:
                // A value that is neither BytesValue nor byte[] fails the cast and is reported as
                // malformed.
                return value instanceof BytesValue ? ((BytesValue) value).getBytes() : (byte[]) value;
            case 4:
                // Text other than true, in any case, gives 0 rather than an error.
                return new byte[] {(byte) ((value instanceof Boolean ? (Boolean) value : Boolean.valueOf(text)) ? 1 : 0)};
            case 9:
                // Gives 4 bytes for an IPv4 address and 16 for IPv6; getByName also accepts host
                // names, which it resolves.
                return (value instanceof InetAddress ? (InetAddress) value : InetAddress.getByName(text)).getAddress();
            case 11:
                // Without a DateTimeValue the text must be in the yyyy-mm-dd hh:mm:ss[.f] form
                // that Timestamp.valueOf reads; either way the epoch milliseconds are written as 8
                // bytes.
                long millis = value instanceof DateTimeValue ? ((DateTimeValue) value).getTime() : Timestamp.valueOf(text).getTime();
                return ByteBuffer.allocate(8).putLong(millis).array();
            case 12: case 13:
                // Both codes take the same 16 bytes, most significant half first.
                UUID uuid = UUID.fromString(text);
                return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
            case 21:
                // The epoch day is offset by 2^31 before the cast to int: epoch day 0 gives
                // 0x80000000 and day -1 gives 0x7FFFFFFF.
                return ByteBuffer.allocate(4).putInt((int) (LocalDate.parse(text).toEpochDay() + 0x80000000L)).array();
            case 22:
                // Nanoseconds since midnight as 8 bytes; "00:00:01" gives 1000000000.
                return ByteBuffer.allocate(8).putLong(LocalTime.parse(text).toNanoOfDay()).array();
            case 25:
                return serializeDuration(text);
            default:
                // Other codes send the UTF-8 bytes of the untrimmed text.
                return value.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Every failure above, whether parsing, range, cast or address lookup, becomes the
            // same malformed-value error naming the trimmed text.
            throw CassandraErrorFactory.malformedValue(text);
        }
    }

    /**
     * A duration such as 1y2mo3w4d5h6m7s8ms9us10ns (a leading - negates it) as the vints of its
     * months, days and nanoseconds.
     */
    private static byte[] serializeDuration(String text) {
        // The whole text must be unit groups with at most one leading minus, so "1h-30m" or "h"
        // throws IllegalArgumentException, which serialize turns into a malformed value.
        if (!text.matches("-?(\\d+(y|mo|ms|us|ns|w|d|h|m|s))+")) {
            throw new IllegalArgumentException(text);
        }
        // Months, days and nanoseconds, in the order they are written.
        long[] parts = new long[3];
        // mo and ms come before m in the alternation, so 5ms counts as milliseconds rather than 5
        // minutes followed by a stray s.
        Matcher unit = Pattern.compile("(\\d+)(y|mo|ms|us|ns|w|d|h|m|s)").matcher(text);
        while (unit.find()) {
            long n = Long.parseLong(unit.group(1));
            switch (unit.group(2)) {
            // A year counts as 12 months and a week as 7 days; the parts never carry into each
            // other, so 40d stays 40 days.
            case "y": parts[0] += n * 12; break;
            case "mo": parts[0] += n; break;
            case "w": parts[1] += n * 7; break;
            case "d": parts[1] += n; break;
            case "h": parts[2] += TimeUnit.HOURS.toNanos(n); break;
            case "m": parts[2] += TimeUnit.MINUTES.toNanos(n); break;
            case "s": parts[2] += TimeUnit.SECONDS.toNanos(n); break;
            case "ms": parts[2] += TimeUnit.MILLISECONDS.toNanos(n); break;
            case "us": parts[2] += TimeUnit.MICROSECONDS.toNanos(n); break;
            // Only ns reaches the default.
            default: parts[2] += n;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long part : parts) {
            // zigzag, then the count of extra bytes as leading one bits of the first byte
            long x = text.startsWith("-") ? -part : part, v = x << 1 ^ x >> 63;
            // Picks the fewest bytes: one byte holds up to 7 bits of v and each extra byte adds 7
            // more, so v = 28 (14 months) gives extra 0 and v = 128 gives extra 1.
            int extra = (639 - Long.numberOfLeadingZeros(v | 1) * 9 >> 6) - 1;
            for (int i = extra; i >= 0; i--) {
                int b = (int) (v >>> 8 * i) & 0xff;
                // The first byte carries extra leading one bits above the high bits of v: v = 128
                // with extra 1 is written 0x80 0x80.
                out.write(i == extra ? b | 0xff00 >> extra & 0xff : b);
            }
        }
        return out.toByteArray();
    }

    /**
     * Appends a value as a CQL literal of the given Cassandra type code (ColumnType codes).
     */
    public void appendValue(StringBuilder sql, int type, Object value) {
        // A null value becomes the unquoted keyword NULL for every type.
        if (value == null) {
            sql.append("NULL");
            return;
        }
        switch (type) {
        case 2: case 5: case 6: case 7: case 8: case 10: case 15: case 23: case 24:
            // A BigDecimal prints in plain form, so 1E+3 gives 1000; other Numbers print their own
            // toString, and text is parsed by BigDecimal, throwing NumberFormatException when it
            // is not a number.
            if (value instanceof BigDecimal) {
                sql.append(((BigDecimal) value).toPlainString());
            } else if (value instanceof Number) {
                sql.append(value);
            } else {
                sql.append(new BigDecimal(value.toString().trim()).toPlainString());
            }
            break;
        case 3:
            // Bytes go in unquoted after 0x, followed by BytesValue's text form; a raw byte[] is
            // wrapped first.
            sql.append("0x").append(value instanceof BytesValue ? value.toString()
                    : new BytesValue((byte[]) value, false).toString());
            break;
        case 4:
            // Printed unquoted; text other than true, in any case, prints false.
            sql.append(value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim()));
            break;
        case 11:
            // A DateTimeValue goes in unquoted as its millisecond count, anything else as a quoted
            // string.
            if (value instanceof DateTimeValue) {
                sql.append(((DateTimeValue) value).getTime());
            } else {
                appendString(sql, value.toString());
            }
            break;
        case 12: case 13:
            // Unquoted; text that is not a UUID throws IllegalArgumentException.
            sql.append(UUID.fromString(value.toString().trim()));
            break;
        case 21:
            // Date and time values print as they are, other values trimmed, and both are quoted.
            appendString(sql, value instanceof DateValue ? value.toString() : value.toString().trim());
            break;
        case 22:
            appendString(sql, value instanceof TimeValue ? value.toString() : value.toString().trim());
            break;
        default:
            // Other types go in as quoted, untrimmed text.
            appendString(sql, value.toString());
        }
    }

    private static void appendString(StringBuilder sql, String text) {
        // Single quotes are doubled inside the literal, so it's becomes 'it''s'.
        sql.append('\'').append(text.replace("'", "''")).append('\'');
    }
}
