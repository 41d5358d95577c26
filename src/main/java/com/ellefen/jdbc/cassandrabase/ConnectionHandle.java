package com.ellefen.jdbc.cassandrabase;

/**
 * A product's handle on the physical connection behind a logical one, such as an XA branch holds.
 */
public interface ConnectionHandle {
}
