package com.ellefen.cassandracloud.sql.navigator;

import com.ellefen.cassandracloud.sql.EngineSession;

/**
 * Navigator for a cursor kept open in a session; it reads the rows of the navigator it wraps.
 */
public class SessionNavigator extends RowNavigator
{
    final EngineSession session;

    public SessionNavigator(EngineSession session, RowNavigator navigator)
    {
        // Shares the wrapped navigator's row list; its own position starts at -1.
        super(navigator.rows);
        this.session = session;
        this.metaData = navigator.metaData;
        this.statementId = navigator.statementId;
    }
}
