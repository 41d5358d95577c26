package com.ellefen.cassandracloud.sql;

/**
 * Parses statements: queries here; the data change and catalog statements come with the tables
 * they work on.
 */
public class StatementCompiler extends QueryCompiler
{
    public StatementCompiler(Connection2 session, TableKey tokens, ScanOptions context)
    {
        super(session, tokens, context);
    }

    /**
     * Parses and resolves one statement.
     */
    Statement2 compileStatement(String sql)
    {
        reset(sql);
        advance();

        if (!isWord("SELECT") && !isWord("VALUES") && !isSymbol("("))
        {
            throw unexpected();
        }

        QueryNode query = compileQuery();

        accept(";");

        if (tokens.type != TableKey.END)
        {
            throw unexpected();
        }

        query.resolve(session);

        Statement2 statement = new QueryStatement(session, context, query);

        ((StatementBase) statement).sql = sql;

        return statement;
    }

    /**
     * Parses the query of a view as a derived table with the view's name.
     */
    public Column compileTable(Names.ColumnId id, int context)
    {
        return new Column(session.database, id, 8, compileQuery(), null, 0, 0);
    }
}
