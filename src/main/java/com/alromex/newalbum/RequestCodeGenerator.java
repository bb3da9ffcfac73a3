package com.alromex.newalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so no two PendingIntents of the app share one.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
