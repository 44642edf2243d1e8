/*
 * Maps Sony USB product IDs to a model name, a connection mode (PC Remote or MTP read-only) and a
 * field-verified flag. The table is built once when the class loads: profiles() calls add for each
 * entry and then wraps the map so it cannot be modified. find is the only lookup; connectionLabel
 * and toString format the entry it returns for display.
 */
package com.prilenix.phototransfer.camera;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Immutable USB metadata used to choose a Sony PTP dialect.
 *
 * <p>The profile never carries runtime state and never grants operational privileges.
 * It only records an identity and whether broader field validation may be cited.</p>
 */
final class SonyCameraProfile {
    static final int VENDOR_ID = 0x054c;

    /**
     * Filled during class initialization, so a repeated product ID in profiles() makes the class
     * fail to load rather than silently replacing an entry.
     */
    private static final Map<Integer, SonyCameraProfile> PROFILES = profiles();

    private final int productId;
    private final String modelName;
    private final Mode mode;
    private final boolean fieldVerified;

    private SonyCameraProfile(
            int productId, String modelName, Mode mode, boolean fieldVerified) {
        this.productId = productId;
        this.modelName = modelName;
        this.mode = mode;
        this.fieldVerified = fieldVerified;
    }

    /**
     * Returns null for any other vendor and for unlisted products. The mask keeps only the low 16
     * bits, so 0x00010c33 finds the same entry as 0x0c33.
     */
    static SonyCameraProfile find(int vendorId, int productId) {
        if (vendorId != VENDOR_ID) return null;
        return PROFILES.get(productId & 0xffff);
    }

    boolean isPcRemote() { return mode == Mode.PC_REMOTE; }
    boolean isFieldVerified() { return fieldVerified; }

    String connectionLabel() {
        // For 0x0c33 this gives "Sony A7R3 (PC Remote)", and for 0x0c00 it gives "Sony A7R3 (MTP
        // read-only)".
        return "Sony " + modelName + (isPcRemote() ? " (PC Remote)" : " (MTP read-only)");
    }

    @Override
    public String toString() {
        // Formats the ID as four uppercase hex digits, so 0x0c33 prints as "Sony A7R3
        // [054C:0C33]". Locale.US keeps the output the same in every default locale.
        return String.format(Locale.US, "Sony %s [054C:%04X]", modelName, productId);
    }

    private static Map<Integer, SonyCameraProfile> profiles() {
        Map<Integer, SonyCameraProfile> profiles = new HashMap<>();
        // One model can appear under several product IDs, one for each USB mode. The ID alone
        // decides the mode, so two entries may share a name but differ in mode and flag.
        add(profiles, 0x094d, "A7R", Mode.PC_REMOTE, true);
        add(profiles, 0x096f, "A7M3", Mode.PC_REMOTE, true);
        add(profiles, 0x09e7, "A7R2", Mode.MTP_READ_ONLY, true);
        add(profiles, 0x0a6a, "A7M2", Mode.PC_REMOTE, true);
        add(profiles, 0x0a6b, "A7R2", Mode.PC_REMOTE, true);
        add(profiles, 0x0c00, "A7R3", Mode.MTP_READ_ONLY, true);
        add(profiles, 0x0c03, "A7M3", Mode.MTP_READ_ONLY, true);
        add(profiles, 0x0c33, "A7R3", Mode.PC_REMOTE, true);
        add(profiles, 0x0c34, "A7M3", Mode.PC_REMOTE, true);
        add(profiles, 0x0ca9, "A6400", Mode.MTP_READ_ONLY, true);
        add(profiles, 0x0caa, "A6400", Mode.PC_REMOTE, true);
        add(profiles, 0x0ccc, "A7R4", Mode.PC_REMOTE, true);
        add(profiles, 0x0d68, "A7M4", Mode.PC_REMOTE, true);
        add(profiles, 0x0da6, "A7M4", Mode.MTP_READ_ONLY, false);
        add(profiles, 0x0da7, "A7M4", Mode.PC_REMOTE, false);
        add(profiles, 0x0d9b, "A7R3A", Mode.PC_REMOTE, true);
        add(profiles, 0x0d9f, "A7R4A", Mode.PC_REMOTE, true);
        add(profiles, 0x0e0b, "A7R5", Mode.MTP_READ_ONLY, false);
        add(profiles, 0x0e0c, "A7R5", Mode.PC_REMOTE, true);
        add(profiles, 0x0f50, "A7M5", Mode.MTP_READ_ONLY, false);
        add(profiles, 0x0f56, "A7M5", Mode.PC_REMOTE, false);
        return Collections.unmodifiableMap(profiles);
    }

    private static void add(
            Map<Integer, SonyCameraProfile> profiles, int productId, String modelName,
            Mode mode, boolean fieldVerified) {
        // put returns the earlier value for that key, so a non-null result means the ID was
        // already in the table.
        SonyCameraProfile previous = profiles.put(productId, new SonyCameraProfile(
                productId, modelName, mode, fieldVerified));
        if (previous != null) throw new IllegalStateException("Duplicate Sony USB product ID");
    }

    enum Mode { PC_REMOTE, MTP_READ_ONLY }
}
