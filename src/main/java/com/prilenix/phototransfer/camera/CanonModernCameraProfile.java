/*
 * Holds a fixed lookup table of supported modern bodies keyed by USB product ID; each entry stores
 * a display name, whether event receive is used, and a field-verified flag. find accepts only the
 * single vendor ID and masks the product ID to 16 bits before looking it up. The table is built
 * once at class initialization, and a duplicate ID there throws, which fails class initialization.
 */
package com.prilenix.phototransfer.camera;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** 佳能现代 EOS 机身白名单。 */
final class CanonModernCameraProfile {
    static final int VENDOR_ID = 0x04A9;

    /**
     * Built once when the class initializes and wrapped unmodifiable, so lookups always see the
     * same entries.
     */
    private static final Map<Integer, CanonModernCameraProfile> PROFILES = profiles();

    private final int productId;
    private final String modelName;
    private final boolean canonEventReceive;
    private final boolean fieldVerified;

    private CanonModernCameraProfile(int productId,
                                     String modelName,
                                     boolean canonEventReceive,
                                     boolean fieldVerified) {
        this.productId = productId;
        this.modelName = modelName;
        this.canonEventReceive = canonEventReceive;
        this.fieldVerified = fieldVerified;
    }

    static CanonModernCameraProfile find(int vendorId, int productId) {
        if (vendorId != VENDOR_ID) {
            return null;
        }
        // Masking lets a sign-extended ID still match, e.g. 0xFFFF3323 finds the 0x3323 entry; an
        // unknown ID returns null.
        return PROFILES.get(productId & 0xFFFF);
    }

    String connectionLabel() {
        // The suffix comes only from the configured profile, not from whether the camera accepted
        // the mode at open.
        return "Canon " + modelName
                + (canonEventReceive ? " (EOS event receive)" : " (standard PTP read-only)");
    }

    boolean usesCanonEventReceive() {
        return canonEventReceive;
    }

    boolean isFieldVerified() {
        return fieldVerified;
    }

    @Override
    public String toString() {
        // The vendor part is fixed text because every profile is stored under VENDOR_ID.
        return String.format(Locale.US, "Canon %s [04A9:%04X]",
                modelName, productId);
    }

    private static Map<Integer, CanonModernCameraProfile> profiles() {
        HashMap<Integer, CanonModernCameraProfile> profiles = new HashMap<>();
        add(profiles, 0x3281, "EOS 5D Mark IV", true, false);
        add(profiles, 0x32CA, "EOS 6D Mark II", true, false);
        add(profiles, 0x32F4, "EOS R5", true, false);
        add(profiles, 0x32F7, "EOS R7", true, false);
        add(profiles, 0x330B, "EOS R6 Mark II", true, true);
        // This is the only entry with event receive off, so its driver stays in standard PTP
        // read-only mode.
        add(profiles, 0x3314, "EOS R5 Mark II", false, false);
        add(profiles, 0x3323, "EOS R6 Mark III", true, true);
        return Collections.unmodifiableMap(profiles);
    }

    private static void add(Map<Integer, CanonModernCameraProfile> profiles,
                            int productId,
                            String modelName,
                            boolean canonEventReceive,
                            boolean fieldVerified) {
        // put returns the earlier mapping, so a repeated product ID throws instead of silently
        // replacing the first profile.
        if (profiles.put(productId, new CanonModernCameraProfile(
                productId, modelName, canonEventReceive, fieldVerified)) != null) {
            throw new IllegalStateException("Duplicate Canon USB product ID");
        }
    }
}
