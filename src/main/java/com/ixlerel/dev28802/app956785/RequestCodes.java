/*
 * An atomic counter gives 1, 2, 3 and so on, never the same code to two concurrent callers until
 * it wraps past Integer.MAX_VALUE, and it restarts with the process.
 */
package com.ixlerel.dev28802.app956785;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent a request code of its own.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
