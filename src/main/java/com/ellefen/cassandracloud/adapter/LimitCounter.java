package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.error.ErrorCheck;

/**
 * Counts steps against a limit. A limit of 0 means no limit.
 */

public class LimitCounter {

    static String revision = "$Revision$";

    /**
     * Shared by every counter in the process, so it totals steps across all limits; only steps
     * that pass the limit are counted.
     */
    private static int totalSteps;

    int limit = Integer.MAX_VALUE;
    int count;
    /**
     * Stored for callers; nothing in this class reads it.
     */
    int batchSize = 2;

    public void setLimit(int limit) {
        // Zero becomes Integer.MAX_VALUE so that "no limit" needs no special case in the
        // comparisons below.
        if (limit == 0) {
            limit = Integer.MAX_VALUE;
        }
        this.limit = limit;
        // A new limit restarts counting from zero.
        count = 0;
    }

    /**
     * Counts one step; fails once the limit is exceeded.
     */
    public void increment()
            throws DriverException {
        // The count rises before the check, so with limit 3 the fourth call fails and leaves count
        // at 4.
        ++count;
        if (count > limit) {
            throw ErrorCheck.error(9088);
        }
        ++totalSteps;
    }

    /**
     * Fails if the given number of further steps would exceed the limit.
     */
    public void checkCapacity(int steps)
            throws DriverException {
        // With count 2 and limit 5, three more steps pass and four fail. The sum can overflow when
        // the limit is Integer.MAX_VALUE and steps is large.
        if (count + steps > limit) {
            throw ErrorCheck.error(9088);
        }
    }

    public void setBatchSize(int size) {
        batchSize = size;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
