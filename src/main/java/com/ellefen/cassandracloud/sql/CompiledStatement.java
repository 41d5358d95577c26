/*
 * A statement is built first, then setCompileOptions copies the compiler's results, and
 * setDatabaseObjects records the tables it reads and writes. execute then converts the session's
 * parameter values and calls the subclass's getResult, turning any failure into an error result.
 */
package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.lib.OrderedSet;
import com.ellefen.cassandracloud.sql.result.Result;

/**
 * A query or data change statement: its parameters, the derived tables and subqueries it fills,
 * the number of ranges it iterates and its root node.
 */
public abstract class CompiledStatement extends StatementBase
{
    /**
     * The empty defaults cover statements compiled without parameters or subqueries.
     */
    ColumnValue[] parameters = ColumnValue.EMPTY_ARRAY;

    DerivedTable[] subqueries = DerivedTable.EMPTY;

    int rangeCount;

    public SortSpec rootNode = SortSpec.NONE;

    CompiledStatement(int type, int group, Names.ObjectName schema)
    {
        super(type, group);
    }

    void setCompileOptions(EngineSession session, QueryCompiler.CompileContext options)
    {
        // Converting with the empty template gives the statement arrays sized to the context's
        // lists.
        parameters = options.parameters.toArray(ColumnValue.EMPTY_ARRAY);
        subqueries = options.subqueries.toArray(DerivedTable.EMPTY);
        rangeCount = options.rangeCount;
    }

    void setDatabaseObjects(EngineSession session)
    {
        OrderedSet set = new OrderedSet();

        collectTableNamesForRead(set);
        readTableNames = new Names.ObjectName[set.size()];
        set.toArray(readTableNames);

        // A fresh set keeps the read names out of the write list.
        set = new OrderedSet();
        collectTableNamesForWrite(set);
        writeTableNames = new Names.ObjectName[set.size()];
        set.toArray(writeTableNames);
    }

    /**
     * Converts the session's parameter values to the parameter types.
     */
    void prepareParameters(EngineSession session)
    {
        Object[] values = session.context.parameterValues;

        // Values are matched to parameters by position. Fewer values than parameters gives error
        // 5507, and extra values are ignored.
        if (values == null || values.length < parameters.length)
        {
            throw ErrorCheck.error(5507);
        }

        for (int i = 0; i < parameters.length; i++)
        {
            // A parameter without a type takes the value unchanged. Otherwise the type converts it
            // for this session.
            parameters[i].value = parameters[i].getType() == null ? values[i]
                : parameters[i].getType().convert(session, values[i], null);
        }
    }

    abstract Result getResult(EngineSession session);

    ColumnValue[] getReferencedColumns(EngineSession session)
    {
        return ColumnValue.EMPTY_ARRAY;
    }

    String describe(EngineSession session) throws Exception
    {
        return getSql();
    }

    /**
     * Only base tables count here, not derived tables built over derived tables; subclasses may
     * add more names.
     */
    void collectTableNamesForRead(OrderedSet set)
    {
        for (DerivedTable table : subqueries)
        {
            TableReference base = table.getBaseTable();

            if (base != null && !(base instanceof DerivedTable))
            {
                set.add(base.getName());
            }
        }
    }

    /**
     * Nothing is written by default.
     */
    void collectTableNamesForWrite(OrderedSet set)
    {
    }

    @Override
    public void resolve(EngineSession session)
    {
    }

    /**
     * Runs the statement; any failure comes back as an error result carrying the statement's
     * group and type.
     */
    @Override
    public Result execute(EngineSession session)
    {
        Result result;

        try
        {
            // Statements without parameters skip this step, so a null parameterValues array is
            // accepted for them.
            if (parameters.length > 0)
            {
                prepareParameters(session);
            }

            result = getResult(session);
        }
        catch (Throwable e)
        {
            // Any Throwable, including one from parameter conversion, becomes an error result that
            // carries the statement's SQL.
            result = Result.newErrorResult(e, sql);
        }

        // Error results returned by getResult are tagged here too, not only those from caught
        // exceptions.
        if (result.isError())
        {
            result.getException().setStatementType(group, type);
        }

        return result;
    }
}
