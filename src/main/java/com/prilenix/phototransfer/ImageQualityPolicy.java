package com.prilenix.phototransfer;

/**
 * Sizes and JPEG qualities for the receive quality of uploads and the preview quality on screen.
 * Unknown or missing values fall back to the defaults: "original" for uploads, "medium" for the
 * preview.
 */
final class ImageQualityPolicy {
    static final String QUALITY_ORIGINAL = "original";
    static final String QUALITY_HIGH = "high";
    static final String QUALITY_MEDIUM = "medium";
    static final String QUALITY_LOW = "low";

    private ImageQualityPolicy() {
    }

    static final class UploadPlan {
        /**
         * True when the file is sent exactly as the camera wrote it; maxDimension and jpegQuality
         * are then unused.
         */
        final boolean original;
        final int maxDimension;
        final int jpegQuality;

        private UploadPlan(boolean original, int maxDimension, int jpegQuality) {
            this.original = original;
            this.maxDimension = maxDimension;
            this.jpegQuality = jpegQuality;
        }
    }

    /**
     * "high" keeps up to 3000 px, "medium" up to 1600 px. The compress switch raises the JPEG
     * quality of a re-encoded upload by ten points.
     */
    static UploadPlan uploadPlan(String receiveQuality, boolean highQualityCompress) {
        int qualityBoost = highQualityCompress ? 10 : 0;
        if (QUALITY_HIGH.equals(receiveQuality)) {
            return new UploadPlan(false, 3000, 85 + qualityBoost);
        }
        if (QUALITY_MEDIUM.equals(receiveQuality)) {
            return new UploadPlan(false, 1600, 80 + qualityBoost);
        }
        return new UploadPlan(true, 0, 100);
    }

    /** Longest side of the on-screen preview: 640 px low, 1280 px medium, 2048 px high. */
    static int previewMaxDimension(String previewQuality) {
        if (QUALITY_LOW.equals(previewQuality)) {
            return 640;
        }
        if (QUALITY_HIGH.equals(previewQuality)) {
            return 2048;
        }
        return 1280;
    }
}
