/*
 * Recognises one Fujifilm camera model from its USB ids and builds its connection label; find
 * returns null for every other pair.
 */
package com.prilenix.phototransfer.camera;

/**
 * Fujifilm 机型能力表。
 *
 * <p>当前只识别 X-T5，不把 Fujifilm vendor id 当作所有机型都受支持。
 */
final class FujifilmCameraProfile {
    static final int VENDOR_ID = 0x04CB;
    static final int X_T5_PRODUCT_ID = 0x02FC;

    private final String modelName;

    private FujifilmCameraProfile(String modelName) {
        this.modelName = modelName;
    }

    static FujifilmCameraProfile find(int vendorId, int productId) {
        // Both ids are masked to their low 16 bits before comparing.
        if ((vendorId & 0xffff) == VENDOR_ID
                && (productId & 0xffff) == X_T5_PRODUCT_ID) {
            return new FujifilmCameraProfile("X-T5");
        }
        return null;
    }

    String connectionLabel() {
        return "Fujifilm " + modelName + " (USB Tether passive read)";
    }
}
