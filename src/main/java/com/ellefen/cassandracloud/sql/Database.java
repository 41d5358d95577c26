package com.ellefen.cassandracloud.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import com.ellefen.cassandracloud.adapter.AdapterContext;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.adapter.metadata.MetaDatabase;
import com.ellefen.cassandracloud.adapter.metadata.TableCatalog;
import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.types.DataType;
import com.ellefen.cassandracloud.sql.types.TypeFactory;

/**
 * A database: the objects its sessions share, found by name.
 */
public class Database
{
    /**
     * This map is shared by the whole JVM. It is read and written only under the class lock in
     * forName.
     */
    private static final HashMap<String, Database> databases = new HashMap<String, Database>();

    public final String name;

    public final Names nameManager = new Names();

    /** 0 folds unquoted names to upper case, 1 to lower case. */
    public int identifierCase;

    /** The adapter's view of the data source; made when the database is first opened. */
    public MetaDatabase metaDatabase;

    public final Catalog catalog = new Catalog();

    public final LockManager lockManager = new LockManager();

    Database(String name)
    {
        this.name = name;
    }

    /**
     * The database of this name, made on first use.
     */
    public static synchronized Database forName(String name)
    {
        // The class lock makes concurrent callers asking for the same name get the same instance.
        return databases.computeIfAbsent(name, Database::new);
    }

    /**
     * Opens the adapter for a session and loads the catalog of its tables; a later open first
     * reads the adapter's tables again, so the session sees those made since the first open.
     */
    synchronized AdapterContext open(DatabaseProperties properties, EngineSession session)
    {
        // The adapter is made once. The "cloudadapter" property of later opens is not read again.
        if (metaDatabase == null)
        {
            metaDatabase = new MetaDatabase(properties.getProperty("cloudadapter"), name);
        }

        AdapterContext context = metaDatabase.open(properties, session);

        // Only later opens refresh. The refresh comes before load so the reloaded catalog includes
        // tables made since the last open.
        if (catalog.loaded)
        {
            metaDatabase.refresh(context.get(0), null, true, null);
        }

        // Each open reloads the catalog, so engine tables made earlier are rebuilt on their next
        // use.
        catalog.load(metaDatabase.getSchema());
        // The script runs after load, so its statements can find the tables. It is replayed on
        // every open.
        replayScript(session);

        return context;
    }

    /**
     * Runs the statements of the database's script (see writeScript); a statement that fails
     * becomes a warning of the session.
     */
    private void replayScript(EngineSession session)
    {
        String file = name + ".script";
        String[] lines;

        if (!session.getFileStore().exists(file))
        {
            return;
        }

        try (InputStream in = session.getFileStore().openInput(file))
        {
            // The file is read whole as UTF-8, and each line is one statement; this matches
            // writeScript.
            lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toArray(String[]::new);
        }
        catch (IOException e)
        {
            // A read failure raises error 452 with the file name and the cause.
            throw ErrorCheck.errorWithArgs(452, new Object[] { file, e.getMessage() });
        }

        for (String line : lines)
        {
            Result reply;

            try
            {
                reply = session.executeStatement(session.compile(line), null, 0);
            }
            catch (RuntimeException e)
            {
                reply = Result.newErrorResult(e, line);
            }

            if (reply.isError())
            {
                session.addWarning(reply.getException());
            }
        }
    }

    /**
     * Writes the cache settings of the database's tables (TableCacheBase.getCacheSql) to
     * &lt;database&gt;.script.
     */
    void writeScript(EngineSession session)
    {
        String file = name + ".script";

        // Catalog's synchronized methods lock the same object, so the table set cannot change
        // while it is written.
        synchronized (catalog)
        {
            try (Writer out = new OutputStreamWriter(session.getFileStore().openOutput(file), StandardCharsets.UTF_8))
            {
                for (TableReference table : catalog.references.values())
                {
                    // Tables with no cache, or with no cache SQL, are skipped. The SQL must fit on
                    // one line, because replayScript runs one statement per line.
                    String sql = table.cache == null ? null : table.cache.getCacheSql(table);

                    if (sql != null)
                    {
                        out.write(sql + '\n');
                    }
                }
            }
            catch (IOException e)
            {
                throw ErrorCheck.errorWithArgs(452, new Object[] { file, e.getMessage() });
            }
        }
    }

    /**
     * The tables of the adapter by schema and name, the engine tables made for them on first
     * use, and the catalog views of INFORMATION_SCHEMA.
     */
    public class Catalog
    {
        /**
         * Keys are "schema.name", kept in catalog order.
         */
        final LinkedHashMap<String, TableMetadata> tables = new LinkedHashMap<String, TableMetadata>();

        /**
         * Engine tables and catalog views, keyed "schema.name".
         */
        private final HashMap<String, TableReference> references = new HashMap<String, TableReference>();

        /** The views, by name; a view is found only by its name without a schema. */
        private final HashMap<String, DerivedTable> views = new HashMap<String, DerivedTable>();

        boolean loaded;

        public TableMetadata findTable(Names.ObjectName id)
        {
            // id.schema must not be null.
            return tables.get(id.schema.name + '.' + id.name);
        }

        /**
         * The table of this schema and name; without a schema, the view of that name or else the
         * table of that name in the default schema. Null if there is none.
         */
        synchronized TableReference getTable(String schema, String name, String defaultSchema)
        {
            // Views are looked up only when no schema is given. A view then shadows a
            // default-schema table of the same name.
            if (schema == null && views.containsKey(name))
            {
                return views.get(name);
            }

            TableMetadata meta = tables.get((schema == null ? defaultSchema : schema) + '.' + name);
            // With no adapter table, the key uses the given schema. This is how the
            // INFORMATION_SCHEMA views, which live only in references, are found, as long as their
            // names are given in the folded case.
            String key = (meta == null ? schema : meta.getSchema().getName()) + '.' + name;
            TableReference table = references.get(key);

            if (table == null && meta != null)
            {
                Names.ObjectName id = new Names.ObjectName(name, new Names.ObjectName(meta.getSchema().getName(), null, null), null);
                IndexTableReference t = new IndexTableReference(Database.this, id, 4);
                int[] keys = new int[meta.getKeyFields().length];

                for (int i = 0; i < meta.getFieldCount(); i++)
                {
                    FieldMetadata field = meta.getField(i);

                    // Columns are added in field position order, so column i is field i.
                    t.addColumn(new ColumnValue(nameManager.qualify(id, new Names.ObjectName(field.getName(), null, null)),
                        field.getColumn().getHsqlType(), field.isNullable(), field.isPrimaryKey(), null));
                }

                for (int i = 0; i < keys.length; i++)
                {
                    // Keys hold field indexes. After sorting they follow column position, not key
                    // ordinal: key fields at indexes 3 and 1 give {1, 3}.
                    keys[i] = meta.getKeyFields()[i].getIndex();
                }

                // selectColumns searches the key columns by binary search.
                Arrays.sort(keys);
                t.finishColumns();
                t.createPrimaryKey("PK", keys, true);
                t.finishSetup();
                // The table is cached, so each schema.name gets one engine table until the next
                // load.
                references.put(key, table = t);
            }

            return table;
        }

        /**
         * Adds a view; its name must not be taken by a view or a table of any schema.
         */
        synchronized void addView(DerivedTable view)
        {
            // The name is compared exactly, and against tables of every schema. A clash raises
            // error 9504.
            if (views.containsKey(view.getName().name)
                || tables.values().stream().anyMatch(t -> t.getName().equals(view.getName().name)))
            {
                throw ErrorCheck.error(9504, view.getName().name);
            }

            views.put(view.getName().name, view);
        }

        /**
         * Records the adapter's tables, in place of those recorded before, and fills the catalog
         * views from their metadata.
         */
        synchronized void load(TableCatalog catalog)
        {
            this.tables.clear();
            // Clearing references also drops the catalog views. The view calls below then make
            // them anew and empty, so a reload does not add rows twice.
            references.clear();

            String version = null;
            TreeSet<String> schemas = new TreeSet<String>();
            // This local tables shadows the field, which is why the map is reached as this.tables.
            TableReference tables = view(1), columns = view(2), keys = view(3);

            for (int i = 0; i < catalog.getCount(); i++)
            {
                TableMetadata t = catalog.get(i);
                String schema = t.getSchema().getName();

                this.tables.put(schema + '.' + t.getName(), t);
                schemas.add(schema);
                // The version of the last table wins. With no tables it stays null, and
                // JDBC_SERVER gets a null row.
                version = t.getMetadata().getVersionString();
                // Ten values, one for each JDBC_TABLES column.
                tables.getRowStore(null).insert(new Object[] { null, schema, t.getName(), "TABLE",
                    null, null, null, null, null, null });

                for (int j = 0; j < t.getFieldCount(); j++)
                {
                    FieldMetadata f = t.getField(j);
                    DataType type = f.getColumn().getHsqlType();

                    // 24 values, one for each JDBC_COLUMNS column. NULLABLE is 1 or 0,
                    // ORDINAL_POSITION is 1-based, and CHAR_OCTET_LENGTH is the precision for
                    // strings only.
                    columns.getRowStore(null).insert(new Object[] { null, schema, t.getName(),
                        f.getName(), f.getJdbcType(), type.getTypeName(), type.getPrecision(), null,
                        type.getScale(), type.getRadix(), f.isNullable() ? 1 : 0, null,
                        f.getDefaultValue(), null, null, type.isString() ? type.getPrecision() : null,
                        j + 1, f.isNullable() ? "YES" : "NO", null, null, null, null, "NO", "NO" });
                }

                for (int j = 0; j < t.getKeyFields().length; j++)
                {
                    // KEY_SEQ follows the key field order, 1-based. This differs from the engine
                    // table's key, which is sorted by field index.
                    keys.getRowStore(null).insert(new Object[] { null, schema, t.getName(),
                        t.getKeyFields()[j].getName(), j + 1, null });
                }
            }

            // There is one row per distinct schema, in sorted order. Only schemas that have at
            // least one table appear.
            for (String schema : schemas)
            {
                view(0).getRowStore(null).insert(new Object[] { schema, null });
            }

            view(4).getRowStore(null).insert(new Object[] { version });
            // Setting loaded makes the next open refresh the adapter first.
            loaded = true;
        }

        /**
         * The catalog view of this number in VIEWS, made on first use with names in the
         * database's identifier case.
         */
        private TableReference view(int number)
        {
            // number indexes VIEWS: entry 0 is the view name, the rest are its columns.
            String[] columns = VIEWS[number];
            // Schema, view and column names are all folded, so lookups under lower-case folding
            // find them.
            Names.ObjectName schema = new Names.ObjectName(fold("INFORMATION_SCHEMA"), null, null);
            Names.ObjectName id = new Names.ObjectName(fold(columns[0]), schema, null);
            String key = schema.name + '.' + id.name;
            TableReference view = references.get(key);

            if (view == null)
            {
                view = new TableReference(Database.this, id, 1);

                for (int i = 1; i < columns.length; i++)
                {
                    // Example: "DATA_TYPE:4" gives column DATA_TYPE with type code 4
                    // (Types.INTEGER). A name without a colon is VARCHAR.
                    String[] column = columns[i].split(":");
                    DataType type = TypeFactory.getInstance().get(
                        column.length == 1 ? Types.VARCHAR : Integer.parseInt(column[1]));

                    // Every view column is nullable and none is a key.
                    view.addColumn(new ColumnValue(new Names.ObjectName(fold(column[0]), null, id),
                        type, true, false, null));
                }

                view.finishColumns();
                view.finishSetup();
                references.put(key, view);
            }

            return view;
        }

        private String fold(String name)
        {
            // Any identifierCase other than 1 keeps the upper-case names as written in VIEWS.
            return identifierCase == 1 ? name.toLowerCase() : name;
        }
    }

    /**
     * The columns of the catalog views, as DatabaseMetaData names them: VARCHAR unless a JDBC
     * type code follows the name.
     */
    static final String[][] VIEWS = {
        { "JDBC_SCHEMAS", "TABLE_SCHEM", "TABLE_CATALOG" },
        { "JDBC_TABLES", "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT",
            "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" },
        { "JDBC_COLUMNS", "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE:4",
            "TYPE_NAME", "COLUMN_SIZE:4", "BUFFER_LENGTH:4", "DECIMAL_DIGITS:4", "NUM_PREC_RADIX:4",
            "NULLABLE:4", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE:4", "SQL_DATETIME_SUB:4",
            "CHAR_OCTET_LENGTH:4", "ORDINAL_POSITION:4", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA",
            "SCOPE_TABLE", "SOURCE_DATA_TYPE:5", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN" },
        { "JDBC_PRIMARY_KEYS", "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ:5",
            "PK_NAME" },
        { "JDBC_SERVER", "PRODUCT_VERSION" } };

    /**
     * Locks by key, held by one session at a time.
     */
    public static class LockManager
    {
        private final HashMap<Object, ReentrantLock> locks = new HashMap<Object, ReentrantLock>();

        public Object acquire(Object key, int mode)
        {
            ReentrantLock lock;

            // The map lock is held only to find or make the lock. Waiting happens outside it, so a
            // held key does not block other keys. Entries are never removed.
            synchronized (locks)
            {
                lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
            }

            // The lock is reentrant: the owning thread may acquire the same key again, and must
            // release it as many times.
            lock.lock();

            return lock;
        }

        /**
         * Only the thread that acquired the lock may release it; any other thread gets
         * IllegalMonitorStateException.
         */
        public void release(Object lock)
        {
            ((ReentrantLock) lock).unlock();
        }
    }
}
