package com.ellefen.cassandracloud.sql;

/** A compiled query or data change statement. */
public class Statement2 {

    /** The query the statement runs; SortSpec.NONE when it has none. */
    public SortSpec rootNode = SortSpec.NONE;
}
