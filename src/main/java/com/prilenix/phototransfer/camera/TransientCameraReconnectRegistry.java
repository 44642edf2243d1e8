/*
 * Remembers, for each camera identity, the last saved set of completed handles, and keeps it for a
 * bounded time (two minutes by default) so that a reconnecting camera can get it back. checkpoint
 * returns a BaselineCheckpoint bound to one identity and one clock, and it delegates to a single
 * process-wide instance. load and save are synchronized on that instance, which owns the map. The
 * identity is the normalized USB serial, or vendor, product and model when there is no serial.
 */
package com.prilenix.phototransfer.camera;

import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the newest saved baseline for a camera identity for a bounded interval.
 *
 * <p>The registry reads time from a supplied clock. Snapshots are copied on every
 * boundary and expired inside the same critical section that observes them.</p>
 */
public final class TransientCameraReconnectRegistry {
    public static final long DEFAULT_RETENTION_MILLIS = Duration.ofMinutes(2).toMillis();
    /**
     * Every checkpoint shares this instance. Instances built through the package-private
     * constructor keep their own separate maps.
     */
    private static final TransientCameraReconnectRegistry SHARED =
            new TransientCameraReconnectRegistry(DEFAULT_RETENTION_MILLIS);

    private final Map<String, Snapshot> snapshots = new HashMap<>();
    private final long retentionMillis;

    TransientCameraReconnectRegistry(long retentionMillis) {
        if (retentionMillis <= 0) {
            throw new IllegalArgumentException("retentionMillis must be positive");
        }
        this.retentionMillis = retentionMillis;
    }

    public static CameraTransferCoordinator.BaselineCheckpoint checkpoint(
            CameraDeviceInfo camera, Clock clock) {
        // The identity is computed once, so later changes to the camera object do not move the
        // checkpoint to a different key.
        final String identity = identity(camera);
        return new CameraTransferCoordinator.BaselineCheckpoint() {
            @Override
            public Set<Integer> load() {
                return SHARED.load(identity, clock.millis());
            }

            @Override
            public void save(Set<Integer> completedHandles) {
                SHARED.save(identity, completedHandles, clock.millis());
            }
        };
    }

    synchronized Set<Integer> load(String identity, long nowMillis) {
        Snapshot snapshot = snapshots.get(identity);
        if (snapshot == null) return null;
        // With a retention of 120000 and a save at 1000, a load at 121000 still returns the set,
        // while a load at 121001 removes it. A clock reading earlier than the save also removes
        // the entry.
        if (nowMillis < snapshot.savedAtMillis
                || nowMillis - snapshot.savedAtMillis > retentionMillis) {
            snapshots.remove(identity);
            return null;
        }
        // Returns a copy, so a caller that changes the result cannot alter the stored snapshot.
        return new LinkedHashSet<>(snapshot.completedHandles);
    }

    synchronized void save(String identity, Set<Integer> completedHandles, long nowMillis) {
        // identity() never yields an empty string, but direct package callers can, so such saves
        // are dropped without any error.
        if (identity == null || identity.isEmpty() || completedHandles == null) return;
        snapshots.put(identity, new Snapshot(completedHandles, nowMillis));
        // Sweeps every entry older than the retention. Entries stamped later than now survive this
        // sweep, although load would discard them.
        snapshots.entrySet().removeIf(entry ->
                nowMillis >= entry.getValue().savedAtMillis
                        && nowMillis - entry.getValue().savedAtMillis > retentionMillis);
    }

    private static String identity(CameraDeviceInfo camera) {
        String serial = normalize(camera.usbSerial());
        if (!serial.isEmpty()) return "serial:" + serial;
        // With no serial, vendor 0x054c, product 0x0c33 and model " A7R3 " give
        // "usb:054c:0c33:a7r3".
        return String.format(Locale.ROOT, "usb:%04x:%04x:%s",
                camera.vendorId() & 0xffff, camera.productId() & 0xffff, normalize(camera.model()));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static final class Snapshot {
        private final Set<Integer> completedHandles;
        private final long savedAtMillis;

        private Snapshot(Set<Integer> completedHandles, long savedAtMillis) {
            // Copies the set and keeps its iteration order, so later changes to the caller's set
            // do not reach the registry.
            this.completedHandles = new LinkedHashSet<>(completedHandles);
            this.savedAtMillis = savedAtMillis;
        }
    }
}
