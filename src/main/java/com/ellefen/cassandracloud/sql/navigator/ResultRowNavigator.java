package com.ellefen.cassandracloud.sql.navigator;

import com.ellefen.cassandracloud.sql.EngineSession;

/**
 * Navigator over the rows of a result's row data.
 */
public class ResultRowNavigator extends RowNavigator
{
    public ResultRowNavigator(EngineSession session, Object[] rowData)
    {
        // A null rowData leaves the navigator empty rather than failing.
        for (int i = 0; rowData != null && i < rowData.length; i++)
        {
            add(rowData[i]);
        }
    }
}
