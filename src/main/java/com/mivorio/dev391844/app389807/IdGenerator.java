/*
 * Hands out process-wide ints starting at 1; the atomic increment keeps concurrent callers from
 * getting the same value.
 */
package com.mivorio.dev391844.app389807;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
