package com.ellefen.cassandracloud.sql.navigator;

import com.ellefen.cassandracloud.sql.Connection2;

/**
 * Navigator for a cursor kept open in a session; it reads the rows of the navigator it wraps.
 */
public class SessionNavigator extends RowNavigator
{
    final Connection2 session;

    public SessionNavigator(Connection2 session, RowNavigator navigator)
    {
        super(navigator.rows);
        this.session = session;
        this.metaData = navigator.metaData;
        this.statementId = navigator.statementId;
    }
}
