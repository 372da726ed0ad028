package com.melrolio.BillyGrahamFreeApp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so an equal intent made with
 * flags 0 is not handed back with its old extras.
 */
public final class IdGenerator {
    private static final AtomicInteger counter = new AtomicInteger(1);

    public static int next() {
        return counter.getAndIncrement();
    }
}
