/*
 * Holds small MTP storage decisions: whether any storage IDs were read, how often to log failures,
 * and which vendor needs readable storage before counting as connected, with matching user
 * messages.
 */
package com.prilenix.phototransfer;

final class MtpStorageReadPolicy {
    private MtpStorageReadPolicy() {
    }

    static boolean hasReadableStorage(int[] storageIds) {
        return storageIds != null && storageIds.length > 0;
    }

    static boolean shouldLogStorageFailure(long nowMs, long lastLogAtMs, long intervalMs) {
        // A non-positive lastLogAtMs means never logged; with now 5000, last 2000 and interval
        // 3000, the method returns true.
        return lastLogAtMs <= 0L || nowMs - lastLogAtMs >= intervalMs;
    }

    static boolean requiresReadableStorageBeforeConnected(int vendorId) {
        return vendorId == 1356;
    }

    static String storageFailureMessage(int vendorId) {
        if (vendorId == 1356) {
            return "MTP已连接但未读取到相机存储。请确认相机有存储卡、USB Connection 为 MTP、关闭 PC Remote/电脑遥控，并使用数据线重新插拔";
        }
        return "MTP已连接但未读取到存储单元。请确认相机有存储卡，USB 模式为 MTP/PTP，并使用数据线重新插拔";
    }
}
