/*
 * Remembers the last snapshot seen for each MTP handle, so a repeated report of the same object
 * can be told apart from a new or replaced one. It also tracks which handles have an event being
 * processed. observe records a snapshot and says whether it is new. forget drops an entry only
 * while it still matches the given snapshot. replaceBaseline and reset clear both the snapshots
 * and the in-flight handles. Every method synchronizes on the instance.
 */
package com.prilenix.phototransfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class MtpObjectTracker {
    static final class Snapshot {
        final int handle;
        final int storageId;
        final String name;
        final long modifiedAt;
        final long sequence;
        final long size;

        /**
         * Negative values are clamped to 0, and 0 is read as unknown in the comparisons below; a
         * null name becomes "".
         */
        Snapshot(int handle, int storageId, String name, long modifiedAt, long sequence, long size) {
            this.handle = handle;
            this.storageId = storageId;
            this.name = normalizeName(name);
            this.modifiedAt = Math.max(0L, modifiedAt);
            this.sequence = Math.max(0L, sequence);
            this.size = Math.max(0L, size);
        }

        /**
         * Different storages never match. When both names are known, only name and modifiedAt
         * count: "IMG_1.JPG" at 100 matches " img_1.jpg" at 0. Otherwise sequence, modifiedAt and
         * size must each agree wherever both sides know them. For example, two nameless snapshots
         * with sequences 5 and 6 differ, while two all-zero ones match.
         */
        private boolean sameLogicalObject(Snapshot other) {
            if (other == null || storageId != other.storageId) {
                return false;
            }
            if (!name.isEmpty() && !other.name.isEmpty()) {
                if (!name.equals(other.name)) {
                    return false;
                }
                return modifiedAt <= 0L || other.modifiedAt <= 0L || modifiedAt == other.modifiedAt;
            }
            if (sequence > 0L && other.sequence > 0L && sequence != other.sequence) {
                return false;
            }
            if (modifiedAt > 0L && other.modifiedAt > 0L && modifiedAt != other.modifiedAt) {
                return false;
            }
            return size <= 0L || other.size <= 0L || size == other.size;
        }

        private static String normalizeName(String value) {
            if (value == null) {
                return "";
            }
            return value.trim().toLowerCase(Locale.US);
        }
    }

    private final Map<Integer, Snapshot> observedByHandle = new HashMap<>();
    /**
     * A handle stays here from beginEvent until endEvent, reset or replaceBaseline.
     */
    private final Set<Integer> eventHandlesInFlight = new HashSet<>();

    synchronized void replaceBaseline(Collection<Snapshot> baseline) {
        observedByHandle.clear();
        eventHandlesInFlight.clear();
        if (baseline == null) {
            return;
        }
        for (Snapshot snapshot : baseline) {
            if (snapshot != null) {
                observedByHandle.put(snapshot.handle, snapshot);
            }
        }
    }

    /**
     * Always overwrites the stored entry; returns true for a first sighting or for a different
     * logical object at the same handle.
     */
    synchronized boolean observe(Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        Snapshot previous = observedByHandle.get(snapshot.handle);
        observedByHandle.put(snapshot.handle, snapshot);
        return previous == null || !previous.sameLogicalObject(snapshot);
    }

    synchronized void forget(Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        Snapshot current = observedByHandle.get(snapshot.handle);
        // The match check leaves alone an entry that now holds a newer, different object at that
        // handle.
        if (current != null && current.sameLogicalObject(snapshot)) {
            observedByHandle.remove(snapshot.handle);
        }
    }

    synchronized boolean beginEvent(int objectHandle) {
        // Returns false when the handle is already in flight, because Set.add reports a duplicate.
        return eventHandlesInFlight.add(objectHandle);
    }

    synchronized void endEvent(int objectHandle) {
        eventHandlesInFlight.remove(objectHandle);
    }

    synchronized void reset() {
        observedByHandle.clear();
        eventHandlesInFlight.clear();
    }

    synchronized List<Snapshot> snapshots() {
        // Returns a copy, whose order is HashMap iteration order and so unspecified.
        return new ArrayList<>(observedByHandle.values());
    }
}
