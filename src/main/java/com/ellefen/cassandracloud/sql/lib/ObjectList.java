package com.ellefen.cassandracloud.sql.lib;

import java.util.LinkedList;

/** A plain list of objects, used as a queue. */
public class ObjectList extends LinkedList<Object> {
}
