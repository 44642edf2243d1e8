/*
 * Builds the camera status texts: a fixed text when not connected, otherwise the catalog's model
 * name, or a generic camera text if it has none, with the detail label adding a connected suffix.
 */
package com.prilenix.phototransfer;

import com.prilenix.phototransfer.camera.CameraModelCatalog;

/** Presentation labels for the camera connection state. */
final class CameraDashboardStatus {
    private CameraDashboardStatus() {}

    static String shortLabel(boolean connected, int vendorId, int productId) {
        if (!connected) return "未连接";
        String model = CameraModelCatalog.displayName(vendorId, productId);
        return model != null ? model : "相机";
    }

    static String detailLabel(boolean connected, int vendorId, int productId) {
        if (!connected) return "等待连接相机";
        return shortLabel(true, vendorId, productId) + " · 已连接";
    }
}
