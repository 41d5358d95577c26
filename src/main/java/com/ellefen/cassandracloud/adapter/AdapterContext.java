package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.lib.ObjectList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Holds the registered entries, step limits and pending errors of an adapter.
 */

public class AdapterContext {

    static String revision = "$Revision$";

    /**
     * Entries in registration order; findByKey and get use this list.
     */
    private ArrayList<Listener> entries;
    /**
     * The last entry registered under a name replaces the earlier one here, though both stay in
     * entries.
     */
    private HashMap<String, Listener> entriesByName;
    private LimitCounter limits;
    /*
     * Receives errors; while it is not set, errors are queued.
     */
    private EngineSession listener;
    private final Logger logger;

    /*	Pending errors, at most ten, without duplicates. */
    ObjectList queue;

    public AdapterContext(String name) {
        entries = new ArrayList<>();
        entriesByName = new HashMap<>();
        limits = new LimitCounter();
        logger = Logger.getLogger("datadirect.cloud.adapter." + name);
    }

    public void register(Listener entry, String name) {
        entries.add(entry);
        entriesByName.put(name, entry);
    }

    /*
     * Accessors
     */
    public Listener findByName(String name) {
        return entriesByName.get(name);
    }

    /**
     * Linear search comparing each entry's remaining options text; the first match wins.
     */
    public Listener findByKey(String key) {
        int size = entries.size();
        for (int i = 0; i < size; ++i) {
            Listener entry = entries.get(i);
            if (entry.getOptions().getRemainder().equals(key)) {
                return entry;
            }
        }
        return null;
    }

    public Listener findByDescriptor(TableMetadata descriptor) {
        // Entries are registered under their table names.
        String key = descriptor.getName();
        return entriesByName.get(key);
    }

    public int size() {
        return entries.size();
    }

    public Logger getLogger() {
        return logger;
    }

    public Listener get(int offset) {
        return entries.get(offset);
    }

    public void setListener(EngineSession listener) {
        this.listener = listener;
        /*
                        Forward errors queued while no listener was set.
        */
        if (listener != null) {
            // Errors are drained before being reported; with the listener set, reportError sends
            // each one on instead of queuing it again.
            DriverException[] errors = takeErrors();
            for (DriverException error : errors) {
                reportError(error);
            }
        }
    }

    public EngineSession getListener() {
        return listener;
    }

    /**
     * Replaces the current capacity limit settings and returns the previous value.
     */
    public Object pushLimits(int limit, int batchSize) {
        // Returned as Object so callers can only hand it back to restoreLimits; nested push and
        // restore calls must be paired.
        Object saved = limits;
        this.limits = new LimitCounter();
        limits.setLimit(limit);
        limits.setBatchSize(batchSize);
        return saved;
    }

    /**
     * Installs the previous limit-setting object.
     *
     * @param limits object returned by pushLimits
     */
    public void restoreLimits(Object limits) {
        this.limits = (LimitCounter) limits;
    }

    public LimitCounter getLimits() {
        return limits;
    }

    public void setLimit(int limit) {
        limits.setLimit(limit);
    }

    public void setBatchSize(int batchSize) {
        limits.setBatchSize(batchSize);
    }

    public void setCount(int count) {
        limits.setCount(count);
    }

    public int getCount() {
        return limits.getCount();
    }

    public int fetchValue(int offset)
            throws DriverException {
        // Always reads through the first registered entry; an empty context throws
        // IndexOutOfBoundsException.
        return get(0).valueAt(offset);
    }

    /*
    *	Queues an error to be reported later, replacing an equal one already queued.
    */
    public void recordError(DriverException error) {
        if (queue == null) {
            queue = new ObjectList();
        } else if (queue.size() > 9 && queue.indexOf(error) < 0) {
            queue.removeFirst();
        }
        // Equality is decided by DriverException.equals; a repeat moves to the end as the newest
        // entry.
        int index = queue.indexOf(error);
        if (index >= 0) {
            queue.remove(index);
        }
        queue.add(error);
    }

    /**
     * Returns whatever errors are currently pending and empties the queue.
     */
    public DriverException[] takeErrors() {
        if (queue == null) {
            // Returns the shared empty array when nothing was ever queued.
            return DriverException.EMPTY_ARRAY;
        }
        DriverException[] errors = new DriverException[queue.size()];
        queue.toArray(errors);
        queue.clear();
        return errors;
    }

    /**
     * Passes the error to the listener, or queues it if there is none.
     *
     * @param error exception to report
     */
    public void reportError(DriverException error) {
        if (listener != null) {
            listener.addWarning(error);
        } else {
            recordError(error);
        }
    }
}
