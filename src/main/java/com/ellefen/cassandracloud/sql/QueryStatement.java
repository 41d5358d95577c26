package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.result.Result;

/**
 * A SELECT (or set operation) statement; its root node is the query.
 */
public class QueryStatement extends CompiledStatement
{
    QueryStatement(EngineSession session, QueryCompiler.CompileContext options, QueryNode query)
    {
        // Type 1100 is SELECT and group 2001 is a query, as StatementBase numbers them; there is
        // no third argument.
        super(1100, 2001, null);

        rootNode = query;

        setCompileOptions(session, options);
        setDatabaseObjects(session);
    }

    @Override
    Result getResult(EngineSession session)
    {
        // The session's maxRows caps how many rows the query returns.
        return ((QueryNode) rootNode).execute(session, session.maxRows);
    }
}
