package com.ellefen.cassandracloud.sql;

import java.util.HashMap;

/**
 * A database: the objects its sessions share, found by name.
 */
public class Session
{
    private static final HashMap<String, Session> databases = new HashMap<String, Session>();

    public final String name;

    public final Names nameManager = new Names();

    /** 0 folds unquoted names to upper case, 1 to lower case. */
    public int identifierCase;

    Session(String name)
    {
        this.name = name;
    }

    /**
     * The database of this name, made on first use.
     */
    public static synchronized Session forName(String name)
    {
        return databases.computeIfAbsent(name, Session::new);
    }
}
