/*
 * Parses one statement from a token stream and returns it compiled and resolved. compileStatement
 * resets the tokenizer and hands off to compileOne, which picks a parser from the first word. It
 * then requires that nothing but an optional semicolon follows. Blocks call compileOne again for
 * each handler body and inner statement. Data changes become a table scan, views and SET TABLE
 * become SetStatements, and queries become QueryStatements.
 */
package com.ellefen.cassandracloud.sql;

import java.sql.Timestamp;
import java.util.ArrayList;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.lib.ArrayUtil;

/**
 * Parses statements: queries, and INSERT, UPDATE and DELETE on one table.
 */
public class StatementCompiler extends QueryCompiler
{
    public StatementCompiler(EngineSession session, Tokenizer tokens, CompileContext context)
    {
        super(session, tokens, context);
    }

    /**
     * Parses and resolves one statement.
     */
    CompiledStatement compileStatement(String sql)
    {
        reset(sql);
        advance();

        // The false flag marks a top-level statement, so a CALL here gets type 58.
        CompiledStatement statement = compileOne(false);

        end();
        // Replaces the trimmed text compileOne stored with the full text given.
        statement.sql = sql;

        return statement;
    }

    /**
     * One statement: a query, INSERT, UPDATE, DELETE, CREATE VIEW, SET TABLE, CALL (type 1211 in
     * a block, else 58) or a BEGIN ... END block.
     */
    private CompiledStatement compileOne(boolean inBlock)
    {
        // The token start taken before parsing and the one after it bound the statement's own
        // text, so each statement inside a block keeps just its own SQL.
        int start = tokens.start;
        CompiledStatement statement;

        if (isWord("INSERT") || isWord("UPDATE") || isWord("DELETE"))
        {
            statement = compileDataChange();
        }
        else if (isWord("CREATE"))
        {
            statement = compileView();
        }
        else if (isWord("SET"))
        {
            statement = compileSetTable();
        }
        else if (accept("CALL"))
        {
            Expression e = compileExpression();

            // The CALL expression is resolved with a null second argument.
            e.resolve(session, null);
            statement = new SqlStatement(session, context, inBlock ? 1211 : 58, e);
        }
        else if (accept("BEGIN"))
        {
            statement = compileBlock();
        }
        else
        {
            // A query may open with SELECT, VALUES or a parenthesis; any other word is rejected
            // here.
            if (!isWord("SELECT") && !isWord("VALUES") && !isSymbol("("))
            {
                throw unexpected();
            }

            QueryNode query = compileQuery();

            query.resolve(session);

            statement = new QueryStatement(session, context, query);
        }

        statement.sql = tokens.sql.substring(start, tokens.start).trim();

        return statement;
    }

    /**
     * BEGIN [DECLARE {CONTINUE | EXIT | UNDO} HANDLER FOR condition, ... statement;] ...
     * [statement;] ... END, where a condition is SQLSTATE [VALUE] 'state', SQLEXCEPTION,
     * SQLWARNING or NOT FOUND.
     */
    private CompiledStatement compileBlock()
    {
        ArrayList<DeclareHandlerStatement> handlers = new ArrayList<DeclareHandlerStatement>();
        ArrayList<StatementBase> statements = new ArrayList<StatementBase>();

        // All handlers must come before the first plain statement; a DECLARE after that is parsed
        // as a statement.
        while (accept("DECLARE"))
        {
            int kind = accept("CONTINUE") ? DeclareHandlerStatement.KIND_CONTINUE
                : accept("EXIT") ? DeclareHandlerStatement.KIND_EXIT
                : accept("UNDO") ? DeclareHandlerStatement.KIND_UNDO : 0;

            // A DECLARE without CONTINUE, EXIT or UNDO is an error.
            if (kind == 0)
            {
                throw unexpected();
            }

            DeclareHandlerStatement handler = new DeclareHandlerStatement(kind);

            expect("HANDLER");
            expect("FOR");

            // Conditions are comma-separated. A token matching none of the other forms must be
            // SQLEXCEPTION, or expect fails.
            do
            {
                if (accept("SQLSTATE"))
                {
                    accept("VALUE");

                    // The SQLSTATE value must be a string literal.
                    if (tokens.type != Tokenizer.STRING)
                    {
                        throw unexpected();
                    }

                    handler.addSqlState(tokens.text);
                    advance();
                }
                else if (accept("NOT"))
                {
                    expect("FOUND");
                    handler.addConditionType(DeclareHandlerStatement.KIND_NOT_FOUND);
                }
                else if (accept("SQLWARNING"))
                {
                    handler.addConditionType(DeclareHandlerStatement.KIND_WARNING);
                }
                else
                {
                    expect("SQLEXCEPTION");
                    handler.addConditionType(DeclareHandlerStatement.KIND_EXCEPTION);
                }
            }
            while (accept(","));

            // The handler body is one statement, compiled as in a block, then the semicolon.
            // Example: DECLARE EXIT HANDLER FOR NOT FOUND, SQLWARNING CALL f(); adds two condition
            // types and a CALL body.
            handler.setHandlerBody(compileOne(true));
            handlers.add(handler);
            expect(";");
        }

        // Each statement must end with a semicolon, and END closes the block.
        while (!accept("END"))
        {
            statements.add(compileOne(true));
            expect(";");
        }

        return new CompoundStatement(session, context, handlers.toArray(DeclareHandlerStatement.NO_HANDLERS),
            statements.toArray(new StatementBase[0]));
    }

    /**
     * CREATE VIEW v [(c, ...)] AS query: the view is a derived table (type 8) whose name holds
     * the query text, compiled again on each use (DerivedTable.withSnapshot).
     */
    private CompiledStatement compileView()
    {
        ArrayList<Names.ObjectName> names = new ArrayList<Names.ObjectName>();

        expect("CREATE");
        expect("VIEW");

        String name = name();

        if (accept("("))
        {
            do
            {
                names.add(new Names.ColumnMapping(name()));
            }
            while (accept(","));

            expect(")");
        }

        expect("AS");

        // The view's name is replaced by the text from after AS to the end of the query, which is
        // what setName stores below.
        int start = tokens.start;
        DerivedTable view = compileTable(new Names.ObjectName(name, null, null), 23);

        view.virtual = true;
        view.setName(tokens.sql.substring(start, tokens.start).trim());
        context.resolveTable(session, view);
        // Without a column list the view keeps the query's own column names.
        view.applyColumns(names.isEmpty() ? null : names.toArray(new Names.ObjectName[0]));

        return new SetStatement(1104, view);
    }

    /**
     * SET TABLE t CACHE {'time' | NULL} {'size' | NULL} state [INTERVAL ms], the form that
     * TableCacheBase.getCacheSql writes: the time of the last refresh, the size, the cache state
     * (0 for no cache) and the refresh interval in milliseconds.
     */
    private CompiledStatement compileSetTable()
    {
        expect("SET");
        expect("TABLE");

        TableReference table = tableName();

        // Only tables for which isIndexTable is true can take a cache setting; any other table
        // gives error 9555.
        if (!table.isIndexTable())
        {
            throw ErrorCheck.error(9555, table.getName().name);
        }

        expect("CACHE");

        SetStatement statement = new SetStatement(1105, table);
        String time = literal(), size = literal();

        try
        {
            // The time must be in the JDBC timestamp escape form and the size a whole number; NULL
            // gives 0 for either. Both parse failures are IllegalArgumentExceptions, so both end
            // as error 9270. Example: CACHE NULL '100' 1 INTERVAL 60000 gives time 0, size 100,
            // state 1 and interval 60000.
            statement.time = time == null ? 0 : Timestamp.valueOf(time).getTime();
            statement.size = size == null ? 0 : Long.parseLong(size.trim());
        }
        catch (IllegalArgumentException e)
        {
            throw ErrorCheck.error(9270, e.getMessage());
        }

        // The state is narrowed to int; the interval defaults to 0 when INTERVAL is absent.
        statement.state    = (int) count();
        statement.interval = accept("INTERVAL") ? count() : 0;

        return statement;
    }

    /** A 'string' or NULL. */
    private String literal()
    {
        String text = tokens.type == Tokenizer.STRING ? tokens.text : null;

        // A token that is not a string must be the word NULL, which returns null.
        if (text == null)
        {
            expect("NULL");
        }
        else
        {
            advance();
        }

        return text;
    }

    private long count()
    {
        if (tokens.type != Tokenizer.NUMBER)
        {
            throw unexpected();
        }

        // Any numeric token is taken as a long, so a fractional value loses its fraction.
        long n = ((Number) tokens.value).longValue();

        advance();

        return n;
    }

    private void end()
    {
        // One trailing semicolon is allowed; any further token is an error.
        accept(";");

        if (tokens.type != Tokenizer.END)
        {
            throw unexpected();
        }
    }

    /**
     * INSERT INTO t [(c, ...)] {VALUES (e, ...), ... | query}, UPDATE t [[AS] a] SET c = e, ...
     * [WHERE c] or DELETE FROM t [[AS] a] [WHERE c].
     */
    private CompiledStatement compileDataChange()
    {
        // 1101 is INSERT, 1102 UPDATE and 1103 DELETE. Only UPDATE has no INTO or FROM before the
        // table.
        int kind = isWord("INSERT") ? 1101 : isWord("UPDATE") ? 1102 : 1103;

        advance();

        if (kind != 1102)
        {
            expect(kind == 1101 ? "INTO" : "FROM");
        }

        TableReference table = tableName();
        // The alias defaults to the table's own name.
        String alias = table.getName().name;
        int[] columns = new int[table.getRowWidth()];
        ArrayList<Expression> values = new ArrayList<Expression>();
        ArrayList<Expression[]> rows = new ArrayList<Expression[]>();
        QueryNode query = null;
        Expression where = null;
        RangeDefinition range = null;

        // By default the columns list covers every table column, so an INSERT without a column
        // list fills each column in table order.
        ArrayUtil.fillSequence(columns);

        if (kind == 1101)
        {
            if (accept("("))
            {
                ArrayList<Integer> list = new ArrayList<Integer>();

                do
                {
                    list.add(column(table, name()));
                }
                while (accept(","));

                expect(")");
                // Named INSERT columns replace the default list in the order written, which the
                // values of each row follow.
                columns = list.stream().mapToInt(Integer::intValue).toArray();
            }

            if (accept("VALUES"))
            {
                do
                {
                    ArrayList<Expression> row = new ArrayList<Expression>();

                    expect("(");

                    do
                    {
                        row.add(compileExpression());
                    }
                    while (accept(","));

                    expect(")");
                    rows.add(row.toArray(new Expression[0]));
                }
                while (accept(","));
            }
            else
            {
                query = compileQuery();
            }
        }
        else
        {
            // UPDATE and DELETE take an optional alias, with or without AS, and are the only kinds
            // that get a range.
            if (accept("AS") || isName())
            {
                alias = name();
            }

            range = range(table, alias);

            if (kind == 1102)
            {
                ArrayList<Integer> list = new ArrayList<Integer>();

                expect("SET");

                do
                {
                    list.add(column(table, name()));
                    expect("=");
                    values.add(compileExpression());
                }
                while (accept(","));

                // Column positions and values keep the same index. Example: SET b = 1, a = 2 gives
                // columns [position of b, position of a] and values [1, 2].
                columns = list.stream().mapToInt(Integer::intValue).toArray();
            }

            if (accept("WHERE"))
            {
                where = compileExpression();
            }
        }

        // INSERT passes a null range and an empty range array; the flag tells the scan whether a
        // WHERE clause was absent.
        TableScan statement = CachedTableScan.create(session, table, range,
            range == null ? new RangeDefinition[0] : new RangeDefinition[] { range }, context,
            where == null, kind);

        statement.columns     = columns;
        statement.values      = values.toArray(new Expression[0]);
        statement.rows        = rows.toArray(new Expression[0][]);
        statement.insertQuery = query;
        statement.where       = where;

        // The scan is resolved only after all parsed parts are set on it.
        statement.resolve(session);

        return statement;
    }

    private static int column(TableReference table, String name)
    {
        // A negative result from findColumn means the name is unknown, which raises error 421 with
        // that name.
        int i = table.findColumn(name);

        if (i < 0)
        {
            throw ErrorCheck.error(421, name);
        }

        return i;
    }

    /**
     * Parses the query of a view as a derived table with the view's name.
     */
    public DerivedTable compileTable(Names.ObjectName id, int context)
    {
        // Compiles the query at the current token into a derived table of type 8 named by id.
        return new DerivedTable(session.database, id, 8, compileQuery(), null, 0, 0);
    }
}
