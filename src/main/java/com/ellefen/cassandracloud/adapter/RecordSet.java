package com.ellefen.cassandracloud.adapter;

/**
 * Access to the rows of a table by its metadata.
 */
public interface RecordSet {

    /**
     * An interface field is implicitly public, static and final, so this constant cannot be
     * reassigned.
     */
    static String revision = "$Revision$";
}
