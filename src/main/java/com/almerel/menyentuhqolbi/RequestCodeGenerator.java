package com.almerel.menyentuhqolbi;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for PendingIntents, unique in the process
public class RequestCodeGenerator {
    private static final AtomicInteger code = new AtomicInteger(1000);

    public static int next() {
        return code.incrementAndGet();
    }
}
