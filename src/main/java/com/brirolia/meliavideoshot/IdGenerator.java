package com.brirolia.meliavideoshot;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one on each call. */
public class IdGenerator {

    /**
     * PendingIntents outlive the process, and one made with the same request code and intent is
     * handed back with its old extras. Starting from the clock keeps a new run of the process
     * clear of the codes an earlier run gave out.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    public static int next() {
        return nextId.getAndIncrement();
    }
}
