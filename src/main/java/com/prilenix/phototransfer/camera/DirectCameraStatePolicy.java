/*
 * Three predicates map a coordinator state to UI and reconnect decisions, and each throws
 * NullPointerException for a null state.
 */
package com.prilenix.phototransfer.camera;

import java.util.Objects;

/** 协调器状态到 UI / 重连策略的映射。 */
public final class DirectCameraStatePolicy {
    private DirectCameraStatePolicy() {}

    /**
     * DOWNLOADING counts as connected alongside LISTENING; RECONNECTING and every other state do
     * not.
     */
    public static boolean isDashboardConnected(CameraTransferCoordinator.State state) {
        Objects.requireNonNull(state, "state");
        return state == CameraTransferCoordinator.State.LISTENING
                || state == CameraTransferCoordinator.State.DOWNLOADING;
    }

    /**
     * Narrower than the dashboard check: reading the latest photo is allowed only while LISTENING,
     * not during a download.
     */
    public static boolean canReadLatest(CameraTransferCoordinator.State state) {
        return Objects.requireNonNull(state, "state") == CameraTransferCoordinator.State.LISTENING;
    }

    /**
     * Only ERROR returns true here; DISCONNECTED and every other state return false.
     */
    public static boolean shouldRetainForReconnect(CameraTransferCoordinator.State state) {
        return Objects.requireNonNull(state, "state") == CameraTransferCoordinator.State.ERROR;
    }
}
