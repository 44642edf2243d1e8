/*
 * Classifies a USB vendor/product pair into a driver Kind by checking the per-vendor profile
 * lookups in a fixed order, and builds the matching driver. kindFor is the one classification that
 * isOfficiallySupported and create both use, so they agree. EXPERIMENTAL_MTP is the catch-all for
 * unmatched pairs, and create rejects it.
 */
package com.prilenix.phototransfer.camera;

import java.util.Objects;

public final class CameraDriverFactory {

    private static final int CANON_VENDOR_ID = 0x04A9;
    private static final int CANON_5D_MARK_II_PRODUCT_ID = 0x3199;

    public enum Kind {
        NIKON,
        CANON_EOS,
        CANON_MODERN,
        SONY,
        SONY_MTP,
        FUJIFILM_TETHER,
        EXPERIMENTAL_MTP
    }

    private CameraDriverFactory() {
    }

    /**
     * Returns at the first match, so the exact CANON_5D_MARK_II_PRODUCT_ID test takes priority
     * over CanonModernCameraProfile. A matched Sony profile becomes SONY or SONY_MTP depending on
     * isPcRemote.
     */
    public static Kind kindFor(int vendorId, int productId) {
        if (NikonCameraProfile.find(vendorId, productId) != null) {
            return Kind.NIKON;
        }
        if (vendorId == CANON_VENDOR_ID
                && productId == CANON_5D_MARK_II_PRODUCT_ID) {
            return Kind.CANON_EOS;
        }
        if (CanonModernCameraProfile.find(vendorId, productId) != null) {
            return Kind.CANON_MODERN;
        }
        SonyCameraProfile sony = SonyCameraProfile.find(vendorId, productId);
        if (sony != null) {
            return sony.isPcRemote() ? Kind.SONY : Kind.SONY_MTP;
        }
        if (FujifilmCameraProfile.find(vendorId, productId) != null) {
            return Kind.FUJIFILM_TETHER;
        }
        return Kind.EXPERIMENTAL_MTP;
    }

    /**
     * True for every kind except the catch-all EXPERIMENTAL_MTP.
     */
    public static boolean isOfficiallySupported(int vendorId, int productId) {
        return kindFor(vendorId, productId) != Kind.EXPERIMENTAL_MTP;
    }

    /**
     * Uses the profile's own flag where a NIKON, CANON_MODERN or Sony profile matches, and
     * hard-codes two CANON_VENDOR_ID products as verified. FujifilmCameraProfile is not consulted
     * here.
     */
    public static boolean isFieldVerified(int vendorId, int productId) {
        NikonCameraProfile nikon =
                NikonCameraProfile.find(vendorId, productId);
        if (nikon != null) {
            return nikon.isFieldVerified();
        }
        if (vendorId == CANON_VENDOR_ID
                && productId == CANON_5D_MARK_II_PRODUCT_ID) {
            return true;
        }
        // Canon 5D Mark III
        if (vendorId == CANON_VENDOR_ID && productId == 0x323A) {
            return true;
        }
        CanonModernCameraProfile canon =
                CanonModernCameraProfile.find(vendorId, productId);
        if (canon != null) {
            return canon.isFieldVerified();
        }
        SonyCameraProfile sony = SonyCameraProfile.find(vendorId, productId);
        return sony != null && sony.isFieldVerified();
    }

    /**
     * True only when a Sony profile matches and reports isPcRemote; all other vendors return
     * false.
     */
    public static boolean allowsNonStillImageBulkInterface(int vendorId,
            int productId) {
        SonyCameraProfile sony = SonyCameraProfile.find(vendorId, productId);
        return sony != null && sony.isPcRemote();
    }

    /**
     * SONY and SONY_MTP both get SonyPtpDriver. EXPERIMENTAL_MTP falls through to the
     * IllegalArgumentException, so callers should check isOfficiallySupported first.
     */
    public static PtpCameraDriver create(CameraDeviceInfo device,
            PtpConnection connection) {
        Objects.requireNonNull(device, "device");
        Objects.requireNonNull(connection, "connection");
        Kind kind = kindFor(device.vendorId(), device.productId());
        if (kind == Kind.NIKON) {
            return new NikonPtpDriver(device, connection);
        }
        if (kind == Kind.CANON_EOS) {
            return new CanonEosPtpDriver(device, connection);
        }
        if (kind == Kind.CANON_MODERN) {
            return new CanonModernPtpDriver(device, connection);
        }
        if (kind == Kind.SONY || kind == Kind.SONY_MTP) {
            return new SonyPtpDriver(device, connection);
        }
        if (kind == Kind.FUJIFILM_TETHER) {
            return new FujifilmPtpDriver(device, connection);
        }
        throw new IllegalArgumentException(
                "Unsupported camera for direct PTP");
    }
}
