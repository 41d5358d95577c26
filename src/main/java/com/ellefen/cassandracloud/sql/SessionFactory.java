package com.ellefen.cassandracloud.sql;

import com.ellefen.cassandracloud.adapter.AdapterContext;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;

/**
 * Opens engine sessions after a successful connect request.
 */
public class SessionFactory
{
    /**
     * A session of the database the property bag names, with the database's adapter opened for
     * it; the options (the password option) are appended to the adapter's connection string.
     */
    public static EngineSession create(DatabaseProperties info, String options)
    {
        Database database = Database.forName(info.getProperty("database"));
        EngineSession session = new EngineSession(database, info);
        // The adapter's properties are set on the clone, so info, which the session was given,
        // keeps no options.
        DatabaseProperties properties = (DatabaseProperties) info.clone();
        String url = properties.getProperty("cloudconnectionstring", "");

        if (options != null)
        {
            // An empty url, or one ending in ';', takes the options as they are; "a=1" with "b=2"
            // gives "a=1;b=2".
            properties.setProperty("cloudconnectionstring",
                url.isEmpty() || url.endsWith(";") ? url + options : url + ';' + options);
        }

        AdapterContext context = database.open(properties, session);

        // Errors the adapter reports from now on reach the session's next reply as warnings.
        context.setListener(session);
        session.adapterContext = context;

        return session;
    }
}
