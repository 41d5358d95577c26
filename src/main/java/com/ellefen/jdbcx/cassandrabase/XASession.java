package com.ellefen.jdbcx.cassandrabase;

/**
 * A product's session of an XA branch, held and released by its XATransactionBase subclass.
 */
public interface XASession {
}
