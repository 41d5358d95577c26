package com.ellefen.jdbc.cassandrabase;

/**
 * State a connection shares with the statements it creates.
 */
public class StatementContext {
}
