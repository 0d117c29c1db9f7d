package com.cyrevik.samir_albashiri;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, new on each call so two intents never share one.
 */
final class RequestIdGenerator {

    /**
     * The first id is 1. Past Integer.MAX_VALUE the counter wraps to negative values.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
