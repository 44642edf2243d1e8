package com.prilenix.phototransfer;

/** Normalizes the requested print count. */
final class PrintCountUploadPolicy {
    private PrintCountUploadPolicy() {
    }

    /** Clamps to 0-20. A value of 0 means "print not requested". */
    static int requestedPrintCount(int selectedCount) {
        // Examples: -3 becomes 0, 25 becomes 20, and 7 stays 7.
        return Math.max(0, Math.min(20, selectedCount));
    }
}
