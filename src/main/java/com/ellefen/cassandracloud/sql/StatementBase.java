/*
 * Holds the common state of a compiled statement: type and group codes, SQL text and the names of
 * the tables it reads and writes. Subclasses supply resolve and execute.
 */
package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.sql.lib.OrderedSet;
import com.ellefen.cassandracloud.sql.result.Result;

/**
 * A compiled statement: its type (1100 SELECT ...), its group (2001 query, 2002 data change,
 * 2003 catalog), its SQL text and the tables it reads and writes.
 */
public abstract class StatementBase
{
    boolean isLogged = true;

    String sql;

    final int type;

    final int group;

    /**
     * Both name lists start empty rather than null, so callers can iterate them without checks.
     */
    Names.ObjectName[] readTableNames = new Names.ObjectName[0];

    Names.ObjectName[] writeTableNames = new Names.ObjectName[0];

    StatementBase(int type, int group)
    {
        this.type  = type;
        this.group = group;
    }

    public abstract void resolve(EngineSession session);

    public abstract Result execute(EngineSession session);

    public String getDescription(EngineSession session)
    {
        // Unless overridden, the description is the SQL text itself.
        return sql;
    }

    public OrderedSet getReferences()
    {
        return new OrderedSet();
    }

    public String getSql()
    {
        return sql;
    }

    /**
     * Unless overridden, a statement needs no lock and leaves the catalog unchanged.
     */
    public boolean requiresLock()
    {
        return false;
    }

    public boolean changesCatalog()
    {
        return false;
    }

    public Names.ObjectName[] getReadTableNames()
    {
        return readTableNames;
    }

    public Names.ObjectName[] getWriteTableNames()
    {
        return writeTableNames;
    }
}
