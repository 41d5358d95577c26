package com.ellefen.cassandracloud.sql;

/** A node whose rows come out in an order; NONE has no keys. */
public class SortSpec extends NodeSpec {

    public static final SortSpec NONE = new SortSpec();

    /**
     * An empty key set, so a spec left at its default sorts on nothing.
     */
    public SortInfo sortInfo = new SortInfo(new int[0], new boolean[0], new boolean[0]);
}
