package com.prilenix.phototransfer;

import com.prilenix.phototransfer.camera.CameraDriverFactory;

/** Pure routing and scheduling decisions for camera connections. */
final class CameraConnectionPolicy {
    private static final int FUJIFILM_VENDOR_ID = 0x04cb;
    private static final long DEFAULT_POLL_INTERVAL_MS = 3_000L;
    /**
     * Currently equal to DEFAULT_POLL_INTERVAL_MS.
     */
    private static final long FUJIFILM_POLL_INTERVAL_MS = 3_000L;
    /** Health scan interval used while Fujifilm MTP object events are active. */
    private static final long FUJIFILM_EVENT_HEALTH_SCAN_INTERVAL_MS = 60_000L;

    private CameraConnectionPolicy() {}

    enum Path {
        DIRECT_PTP,
        EXPERIMENTAL_MTP
    }

    /**
     * - Officially supported cameras use the direct PTP path.
     * - All other cameras use the experimental MTP path.
     */
    static Path pathFor(int vendorId, int productId) {
        return CameraDriverFactory.isOfficiallySupported(vendorId, productId)
                ? Path.DIRECT_PTP
                : Path.EXPERIMENTAL_MTP;
    }

    /** Polls only while auto-watch is enabled and a camera is connected. */
    static boolean shouldPoll(boolean mtpConnected, boolean ptpConnected, boolean autoWatchEnabled) {
        return autoWatchEnabled && (mtpConnected || ptpConnected);
    }

    /** Poll interval assuming no MTP object events are active. */
    static long pollIntervalMs(int vendorId, int productId) {
        return pollIntervalMs(vendorId, productId, false);
    }

    /**
     * With object events active, Fujifilm cameras only need a slow health scan: 60 s instead of 3
     * s. productId is not consulted.
     */
    static long pollIntervalMs(int vendorId, int productId, boolean objectEventsActive) {
        if (vendorId == FUJIFILM_VENDOR_ID) {
            return objectEventsActive
                    ? FUJIFILM_EVENT_HEALTH_SCAN_INTERVAL_MS
                    : FUJIFILM_POLL_INTERVAL_MS;
        }
        return DEFAULT_POLL_INTERVAL_MS;
    }

    /** Whether MTP object events may be used; only Fujifilm vendor IDs qualify. */
    static boolean supportsMtpObjectEvents(int vendorId, int productId) {
        // Masking compares only the low 16 bits, so a sign-extended vendor ID still matches.
        // pollIntervalMs compares the raw value, and productId is ignored.
        return (vendorId & 0xffff) == FUJIFILM_VENDOR_ID;
    }
}
