/*
 * Hands out process-wide distinct request codes from an atomic counter. They start at 1 and start
 * over in each new process.
 */
package com.prineRo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not replace one another.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
