package com.lordenia.gims.sans.net;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two pending intents of the app replace each other.
 */
final class PendingIntentIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * The first id is 1; numbering restarts with the process.
     */
    static int next() {
        return lastId.incrementAndGet();
    }
}
