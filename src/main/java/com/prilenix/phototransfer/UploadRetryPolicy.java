/*
 * Computes exponential backoff with seeded jitter. A base of 2 s doubles per failure up to 300 s,
 * is multiplied by a factor in [0.8, 1.2) drawn from a seed mixed with the attempt number, and is
 * clamped to [1 s, 300 s]. At four failures, 16000 ms becomes 12800 to 19200 ms.
 */
package com.prilenix.phototransfer;

import java.util.Random;

final class UploadRetryPolicy {
    static final long BASE_DELAY_MS = 2000L;
    static final long MAX_DELAY_MS = 300000L;

    private UploadRetryPolicy() {
    }

    static long nextDelayMs(int failureCount, long seed) {
        int attempt = Math.max(1, failureCount);
        int shift = Math.min(20, attempt - 1);
        long exponential = BASE_DELAY_MS > (Long.MAX_VALUE >> shift)
            ? MAX_DELAY_MS
            : Math.min(MAX_DELAY_MS, BASE_DELAY_MS << shift);
        Random random = new Random(seed ^ (attempt * 0x9E3779B97F4A7C15L));
        double jitter = 0.8d + random.nextDouble() * 0.4d;
        long jittered = Math.round(exponential * jitter);
        return Math.min(MAX_DELAY_MS, Math.max(1000L, jittered));
    }
}
