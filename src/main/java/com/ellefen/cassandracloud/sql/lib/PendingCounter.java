package com.ellefen.cassandracloud.sql.lib;

import java.util.concurrent.CountDownLatch;

/**
 * Counts the difference between shoots & successes (fire & forget)
 */
public class PendingCounter {
    /**
     * The latch is released when count falls to zero and is replaced by a fresh one when counting
     * starts again.
     */
    volatile CountDownLatch latch = new CountDownLatch(1);
    volatile int count;

    /**
     * Returns at once when nothing is pending; otherwise blocks until the count drops to zero.
     */
    public void await() throws InterruptedException {
        if (this.count == 0)
            return;
        this.latch.await();
    }

    /**
     * The decrement and the zero test run under the counter's lock, as do increment and setCount.
     */
    public synchronized void countDown() {
        if (--this.count == 0)
            this.latch.countDown();
    }

    public long getCount() {
        return this.count;
    }

    public synchronized void increment() {
        // latch had reached zero, and someone else decrements.
        if (this.latch.getCount() == 0)
            this.latch = new CountDownLatch(1);
        this.count += 1;
    }

    /**
     * Setting zero releases any waiters; setting a nonzero count on a released latch arms a new
     * one.
     */
    public synchronized void setCount(int count) {
        if (count == 0) {
            if (this.latch.getCount() != 0)
                this.latch.countDown();
        } else if (this.latch.getCount() == 0) {
            this.latch = new CountDownLatch(1);
        }

        this.count = count;
    }
}
