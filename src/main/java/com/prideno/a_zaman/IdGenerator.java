/*
 * Counts up from 1 with an AtomicInteger, so calls from different threads get distinct values.
 */
package com.prideno.a_zaman;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so the pending intents a screen creates do not replace each
 * other.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {}

    public static int next() {
        return lastId.incrementAndGet();
    }
}
