/*
 * Immutable value for one camera event, built only through the two factories, which fix the type.
 * OBJECT_ADDED carries the new object's handle, and CAPTURE_COMPLETE always stores 0. Equality
 * uses type and handle, so any two capture-complete events are equal.
 */
package com.prilenix.phototransfer.camera;

import java.util.Objects;

/** A camera event: a newly added object or a completed capture. */
public final class CameraEvent {

    public enum Type {
        OBJECT_ADDED,
        CAPTURE_COMPLETE
    }

    private final Type type;
    private final int objectHandle;

    private CameraEvent(Type type, int objectHandle) {
        this.type = Objects.requireNonNull(type, "type");
        this.objectHandle = objectHandle;
    }

    public static CameraEvent objectAdded(int objectHandle) {
        return new CameraEvent(Type.OBJECT_ADDED, objectHandle);
    }

    public static CameraEvent captureComplete() {
        // The handle is always 0 here, so objectHandle() carries no information for this type.
        return new CameraEvent(Type.CAPTURE_COMPLETE, 0);
    }

    public Type type() {
        return type;
    }

    public int objectHandle() {
        return objectHandle;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CameraEvent)) {
            return false;
        }
        CameraEvent that = (CameraEvent) other;
        return objectHandle == that.objectHandle && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, objectHandle);
    }

    @Override
    public String toString() {
        // Renders as, e.g., OBJECT_ADDED(42) or CAPTURE_COMPLETE(0).
        return type + "(" + objectHandle + ")";
    }
}
