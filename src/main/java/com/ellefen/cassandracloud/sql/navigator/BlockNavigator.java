package com.ellefen.cassandracloud.sql.navigator;

/**
 * A block of the rows of a result streamed by an AsyncContext.
 */
public class BlockNavigator extends RowNavigator
{
}
