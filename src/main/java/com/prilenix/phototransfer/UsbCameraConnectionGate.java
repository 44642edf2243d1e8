/*
 * Tracks at most one USB device awaiting permission and one being opened, with every method
 * synchronized on the instance. A permission request is refused while either slot is busy.
 * beginOpen first releases a permission slot held by the same device, then refuses only if another
 * open is in progress. The completion methods and clearDevice reset only slots holding the given
 * id, while clear resets both. Integer.MIN_VALUE marks an empty slot, so that id is never tracked.
 */
package com.prilenix.phototransfer;

final class UsbCameraConnectionGate {
    private static final int NO_DEVICE = Integer.MIN_VALUE;

    private int permissionDeviceId = NO_DEVICE;
    private int openingDeviceId = NO_DEVICE;

    synchronized boolean beginPermissionRequest(int deviceId) {
        if (permissionDeviceId != NO_DEVICE || openingDeviceId != NO_DEVICE) {
            return false;
        }
        permissionDeviceId = deviceId;
        return true;
    }

    synchronized void completePermissionRequest(int deviceId) {
        if (permissionDeviceId == deviceId) {
            permissionDeviceId = NO_DEVICE;
        }
    }

    synchronized boolean beginOpen(int deviceId) {
        completePermissionRequest(deviceId);
        if (openingDeviceId != NO_DEVICE) {
            return false;
        }
        openingDeviceId = deviceId;
        return true;
    }

    synchronized void completeOpen(int deviceId) {
        if (openingDeviceId == deviceId) {
            openingDeviceId = NO_DEVICE;
        }
    }

    synchronized void clearDevice(int deviceId) {
        completePermissionRequest(deviceId);
        completeOpen(deviceId);
    }

    synchronized void clear() {
        permissionDeviceId = NO_DEVICE;
        openingDeviceId = NO_DEVICE;
    }
}
