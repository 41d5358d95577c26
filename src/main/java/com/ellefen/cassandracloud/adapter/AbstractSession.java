/*
 * Defines a named session with a data source whose connection, statement execution, commit,
 * binding of a column context and attachment to a listener are left to subclasses; failures in
 * these operations surface as DriverException.
 */
package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.adapter.metadata.ColumnArray;
import com.ellefen.cassandracloud.sql.DriverException;
import java.sql.SQLWarning;

/*
 * Session with the data source.
 */
public abstract class AbstractSession {

    static String revision = "$Revision$";
    
    /**
     * Stays null until setName is called; nothing here checks or normalises it.
     */
    private String name;

    
    /*
     * Accessors
     */
    
    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }
    
    public abstract ColumnArray getTypeInfo();

    public abstract void connect()
            throws DriverException;

    public abstract boolean isConnected();

    public abstract void execute(Listener service,
            ColumnArray metadata,
            String text,
            SQLWarning warnings)
            throws DriverException;

    public abstract void commit()
            throws DriverException;

    public abstract void bind(ColumnArray context)
            throws DriverException;

    public abstract void attachTo(Listener session)
            throws DriverException;

}
