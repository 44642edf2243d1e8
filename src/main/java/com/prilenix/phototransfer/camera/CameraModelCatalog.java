/*
 * Builds its name table once at class initialisation, keyed by a long that packs the vendor and
 * product ids. displayName tries the exact pair first, then a generic label for four known vendor
 * ids, and returns null for any other vendor. Several product ids can map to the same name.
 */
package com.prilenix.phototransfer.camera;

import java.util.HashMap;
import java.util.Map;

/**
 * Display names for known camera USB identities, with a per-vendor
 * fallback name.
 */
public final class CameraModelCatalog {

    private static final int NIKON_VENDOR_ID = 0x04B0;
    private static final int CANON_VENDOR_ID = 0x04A9;
    private static final int SONY_VENDOR_ID = 0x054C;
    private static final int FUJIFILM_VENDOR_ID = 0x04CB;
    /**
     * Filled by models() during class initialisation; no method writes to it afterwards.
     */
    private static final Map<Long, String> MODELS = models();

    private CameraModelCatalog() {
    }

    /**
     * Returns null for an unlisted pair. Both ids are masked to 16 bits by key(), so only their
     * low halves matter.
     */
    public static String knownModelName(int vendorId, int productId) {
        return MODELS.get(key(vendorId, productId));
    }

    public static String displayName(int vendorId, int productId) {
        String model = knownModelName(vendorId, productId);
        if (model != null) {
            return model;
        }
        // Masked the same way as key(), so a vendor id with stray high bits still finds its vendor
        // label.
        switch (vendorId & 0xFFFF) {
            case NIKON_VENDOR_ID:
                return "尼康相机";
            case CANON_VENDOR_ID:
                return "佳能相机";
            case SONY_VENDOR_ID:
                return "索尼相机";
            case FUJIFILM_VENDOR_ID:
                return "富士相机";
            default:
                return null;
        }
    }

    private static Map<Long, String> models() {
        HashMap<Long, String> result = new HashMap<>();
        add(result, NIKON_VENDOR_ID, 0x0434, "尼康 D610");
        add(result, NIKON_VENDOR_ID, 0x0442, "尼康 Z7");
        add(result, NIKON_VENDOR_ID, 0x0443, "尼康 Z6");
        add(result, NIKON_VENDOR_ID, 0x0448, "尼康 Z5");
        add(result, NIKON_VENDOR_ID, 0x044B, "尼康 Z7 II");
        add(result, NIKON_VENDOR_ID, 0x044C, "尼康 Z6 II");
        add(result, NIKON_VENDOR_ID, 0x0450, "尼康 Z9");
        add(result, NIKON_VENDOR_ID, 0x0451, "尼康 Z8");

        add(result, CANON_VENDOR_ID, 0x3199, "佳能 5D Mark II");
        add(result, CANON_VENDOR_ID, 0x323A, "佳能 5D Mark III");
        add(result, CANON_VENDOR_ID, 0x3281, "佳能 5D Mark IV");
        add(result, CANON_VENDOR_ID, 0x32CA, "佳能 EOS 6D Mark II");
        add(result, CANON_VENDOR_ID, 0x32F4, "佳能 EOS R5");
        add(result, CANON_VENDOR_ID, 0x32F7, "佳能 EOS R7");
        add(result, CANON_VENDOR_ID, 0x330B, "佳能 EOS R6 Mark II");
        add(result, CANON_VENDOR_ID, 0x3314, "佳能 EOS R5 Mark II");
        add(result, CANON_VENDOR_ID, 0x3323, "佳能 EOS R6 Mark III");

        // Lookup is by exact pair, so every product id a model can report needs its own entry,
        // even when the name repeats.
        add(result, SONY_VENDOR_ID, 0x096F, "索尼 A7M3");
        add(result, SONY_VENDOR_ID, 0x0C03, "索尼 A7M3");
        add(result, SONY_VENDOR_ID, 0x0C34, "索尼 A7M3");
        add(result, SONY_VENDOR_ID, 0x0CA9, "索尼 A6400");
        add(result, SONY_VENDOR_ID, 0x0CAA, "索尼 A6400");
        add(result, SONY_VENDOR_ID, 0x0D68, "索尼 A7M4");
        add(result, SONY_VENDOR_ID, 0x0DA6, "索尼 A7M4");
        add(result, SONY_VENDOR_ID, 0x0DA7, "索尼 A7M4");
        add(result, SONY_VENDOR_ID, 0x0E0B, "索尼 A7R5");
        add(result, SONY_VENDOR_ID, 0x0E0C, "索尼 A7R5");
        add(result, SONY_VENDOR_ID, 0x0F50, "索尼 A7M5");
        add(result, SONY_VENDOR_ID, 0x0F56, "索尼 A7M5");

        add(result, FUJIFILM_VENDOR_ID, 0x02FC, "富士 X-T5");
        add(result, FUJIFILM_VENDOR_ID, 0x0306, "富士 X-T50");
        return result;
    }

    private static void add(Map<Long, String> models,
            int vendorId,
            int productId,
            String name) {
        models.put(key(vendorId, productId), name);
    }

    private static long key(int vendorId, int productId) {
        // Vendor goes in bits 16–31 and product in bits 0–15; e.g. (0x04A9, 0x3199) becomes
        // 0x04A93199. Masking stops a negative int's sign extension from corrupting the upper
        // half, and the packing is unique for 16-bit ids.
        return ((long) (vendorId & 0xFFFF) << 16) | (productId & 0xFFFFL);
    }
}
