/*
 * One process-wide atomic counter, so no two calls get the same code until it wraps.
 */
package com.bravenix.india.momohabbatein;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on each call. The start value comes from the
 * clock, so codes of an earlier run of the app are unlikely to come again.
 */
public final class IdGenerator {

    private static final AtomicInteger next =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L) & 0x3FFFFFFF);

    private IdGenerator() {
    }

    public static int next() {
        // The mask drops the sign bit, so once the counter passes Integer.MAX_VALUE the codes
        // start again from 0 instead of going negative.
        return next.getAndIncrement() & 0x7FFFFFFF;
    }
}
