package com.ellefen.cassandracloud.sql;

/**
 * Provides the internal server implementation.
 * 
 */
public class Server extends com.ellefen.cassandracloud.sql.server.Server
{
}
