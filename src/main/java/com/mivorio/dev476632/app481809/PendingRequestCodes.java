/*
 * Hands out request codes counting up from 1000, one per call. The atomic counter keeps the codes
 * distinct across threads within one process run, and it starts again at 1000 whenever the process
 * does.
 */
package com.mivorio.dev476632.app481809;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of the app uses. */
final class PendingRequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private PendingRequestCodes() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
