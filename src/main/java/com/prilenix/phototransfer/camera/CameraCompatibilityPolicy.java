/*
 * Chooses one of two fixed timing profiles from a stored mode setting and the driver kind. Each
 * profile holds a poll interval, a table of busy-backoff delays, an object retry delay and an
 * object stability window, all in milliseconds. The profiles are shared constants and only expose
 * getters.
 */
package com.prilenix.phototransfer.camera;

import java.util.Objects;

public final class CameraCompatibilityPolicy {

    private static final long[] EVENT_BACKOFF_MILLIS = {
            800L, 1_100L, 1_500L
    };
    private static final long[] ENHANCED_EVENT_BACKOFF_MILLIS = {
            1_000L, 1_300L, 1_500L
    };

    public static final TimingProfile STANDARD = new TimingProfile(
            1_000L, EVENT_BACKOFF_MILLIS, 400L, 5_000L);
    public static final TimingProfile ENHANCED = new TimingProfile(
            1_200L, ENHANCED_EVENT_BACKOFF_MILLIS, 600L, 10_000L);

    private CameraCompatibilityPolicy() {
    }

    /**
     * The stored mode is clamped to 0..2. Mode 1 forces STANDARD and 2 forces ENHANCED. Mode 0 or
     * any negative value picks by kind, with NIKON getting ENHANCED. Values above 2 act as 2, so 5
     * gives ENHANCED.
     */
    public static TimingProfile profileFor(int storedMode,
            CameraDriverFactory.Kind kind) {
        Objects.requireNonNull(kind, "kind");
        int mode = Math.max(0, Math.min(2, storedMode));
        if (mode == 1) {
            return STANDARD;
        }
        if (mode == 2) {
            return ENHANCED;
        }
        return kind == CameraDriverFactory.Kind.NIKON
                ? ENHANCED
                : STANDARD;
    }

    public static final class TimingProfile {
        private final long pollMillis;
        private final long[] busyBackoffMillis;
        private final long objectRetryMillis;
        private final long objectStabilityWindowMillis;

        private TimingProfile(long pollMillis,
                long[] busyBackoffMillis,
                long objectRetryMillis,
                long objectStabilityWindowMillis) {
            this.pollMillis = pollMillis;
            // Cloned so the profile never shares an array with its caller.
            this.busyBackoffMillis = busyBackoffMillis.clone();
            this.objectRetryMillis = objectRetryMillis;
            this.objectStabilityWindowMillis = objectStabilityWindowMillis;
        }

        public long pollMillis() {
            return pollMillis;
        }

        /**
         * The index is clamped, so attempts past the table repeat its last delay and negative
         * attempts use the first. For STANDARD, attempts 0, 1, 2 and 3 give 800, 1100, 1500 and
         * 1500.
         */
        public long busyBackoffMillis(int attemptIndex) {
            int index = Math.max(0,
                    Math.min(attemptIndex, busyBackoffMillis.length - 1));
            return busyBackoffMillis[index];
        }

        public long objectRetryMillis() {
            return objectRetryMillis;
        }

        public long objectStabilityWindowMillis() {
            return objectStabilityWindowMillis;
        }
    }
}
