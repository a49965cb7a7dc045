package com.nortavel.songs.bryou;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one used once in the process.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /** Returns a request code not handed out before. */
    static int next() {
        return last.incrementAndGet();
    }
}
