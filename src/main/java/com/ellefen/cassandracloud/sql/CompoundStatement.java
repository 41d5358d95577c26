package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.result.Result;

/**
 * BEGIN ... END: runs its statements in order. When one fails, the first handler whose condition
 * matches the error's SQLSTATE runs; after a CONTINUE handler the block goes on, after an EXIT or
 * UNDO handler (there is nothing to undo) it ends. An error no handler matches, or an error of a
 * handler, ends the block as its result; otherwise the result is that of the last statement run.
 */
public class CompoundStatement extends CompiledStatement
{
    final DeclareHandlerStatement[] handlers;

    final StatementBase[] statements;

    CompoundStatement(EngineSession session, QueryCompiler.CompileContext options,
        DeclareHandlerStatement[] handlers, StatementBase[] statements)
    {
        super(1210, 2007, null);

        this.handlers   = handlers;
        this.statements = statements;

        setCompileOptions(session, options);
    }

    @Override
    Result getResult(EngineSession session)
    {
        // An empty block returns an update count of 0.
        Result result = Result.newUpdateCount(0);

        for (StatementBase statement : statements)
        {
            result = statement.execute(session);

            if (!result.isError())
            {
                continue;
            }

            DeclareHandlerStatement handler = findHandler(result.getSqlState());

            if (handler == null)
            {
                return result;
            }

            result = handler.execute(session);

            // Even a CONTINUE handler ends the block when the handler itself fails.
            if (result.isError() || handler.handlerKind != DeclareHandlerStatement.KIND_CONTINUE)
            {
                return result;
            }
        }

        return result;
    }

    private DeclareHandlerStatement findHandler(String sqlState)
    {
        // Handlers are tried in declaration order. An error with no SQLSTATE is matched as
        // "HY000".
        for (DeclareHandlerStatement handler : handlers)
        {
            if (handler.matchesSqlState(sqlState == null ? "HY000" : sqlState))
            {
                return handler;
            }
        }

        return null;
    }
}
