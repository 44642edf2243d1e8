/*
 * Holds a table of Nikon USB product ids, each mapped to a model name and a field-verified flag,
 * built once when the class loads. find looks a product id up only when the vendor id matches, and
 * the label and toString render the entry.
 */
package com.prilenix.phototransfer.camera;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Nikon USB identities supported by the PTP driver. */
final class NikonCameraProfile {
    static final int VENDOR_ID = 0x04b0;

    private static final Map<Integer, NikonCameraProfile> PROFILES = profiles();

    private final int productId;
    private final String modelName;
    private final boolean fieldVerified;

    private NikonCameraProfile(
            int productId,
            String modelName,
            boolean fieldVerified
    ) {
        this.productId = productId;
        this.modelName = modelName;
        this.fieldVerified = fieldVerified;
    }

    static NikonCameraProfile find(int vendorId, int productId) {
        // The vendor id must match exactly; only the product id is masked, so 0x10434 finds the
        // same entry as 0x0434.
        if (vendorId != VENDOR_ID) {
            return null;
        }
        return PROFILES.get(productId & 0xffff);
    }

    String connectionLabel() {
        return "Nikon " + modelName + " (PTP)";
    }

    boolean isFieldVerified() {
        return fieldVerified;
    }

    @Override
    public String toString() {
        // Example: the D610 entry prints as Nikon D610 [04B0:0434].
        return String.format(
                Locale.US,
                "Nikon %s [04B0:%04X]",
                modelName,
                productId
        );
    }

    /**
     * Runs in the static initialiser; a duplicate id throws there and the class fails to load.
     */
    private static Map<Integer, NikonCameraProfile> profiles() {
        final Map<Integer, NikonCameraProfile> profiles = new HashMap<>();
        // Only the D610 is field-verified; the Z models are unverified candidates.
        add(profiles, 0x0434, "D610", true);
        add(profiles, 0x0442, "Z7", false);
        add(profiles, 0x0443, "Z6", false);
        add(profiles, 0x0448, "Z5", false);
        add(profiles, 0x044b, "Z7 II", false);
        add(profiles, 0x044c, "Z6 II", false);
        add(profiles, 0x0450, "Z9", false);
        add(profiles, 0x0451, "Z8", false);
        // Read-only, so callers of find cannot change the table.
        return Collections.unmodifiableMap(profiles);
    }

    private static void add(
            Map<Integer, NikonCameraProfile> profiles,
            int productId,
            String modelName,
            boolean fieldVerified
    ) {
        final NikonCameraProfile previous = profiles.put(
                productId,
                new NikonCameraProfile(productId, modelName, fieldVerified)
        );
        // Rejects a product id listed twice instead of silently keeping the later entry.
        if (previous != null) {
            throw new IllegalStateException("Duplicate Nikon USB product ID");
        }
    }
}
