/*
 * Immutable value for one camera object's identifiers, size, name and modification time. Both
 * constructors end in the millisecond one, which keeps the size within 0..0xFFFFFFFF, turns a null
 * or empty name into one built from the handle, and stores the date as epoch milliseconds.
 * Equality and hashing cover all seven fields.
 */
package com.prilenix.phototransfer.camera;

import java.util.Date;
import java.util.Objects;

/** Metadata model retaining the unsigned 32-bit camera object size as a long. */
public final class CameraObjectMetadata {
    private final int handle;
    private final int storageId;
    private final int objectFormat;
    private final long objectSize;
    private final int parentObject;
    private final String fileName;
    private final long dateModifiedMillis;

    public CameraObjectMetadata(int handle, int storageId, int objectFormat,
            long objectSize, int parentObject, String fileName, Date dateModified) {
        // A null date is stored as 0, so dateModified() then returns the epoch rather than null.
        this(handle, storageId, objectFormat, objectSize, parentObject, fileName,
                dateModified == null ? 0L : dateModified.getTime());
    }

    public CameraObjectMetadata(int handle, int storageId, int objectFormat,
            long objectSize, int parentObject, String fileName,
            long dateModifiedMillis) {
        // For example, -1 and 0x100000000 are rejected, while 0xFFFFFFFF (4294967295) is accepted
        // and fits the long without sign loss.
        if (objectSize < 0L || objectSize > 0xffffffffL) {
            throw new IllegalArgumentException(
                    "PTP object size is outside uint32 range");
        }
        this.handle = handle;
        this.storageId = storageId;
        this.objectFormat = objectFormat;
        this.objectSize = objectSize;
        this.parentObject = parentObject;
        // Handle 255 gives "PTP_000000FF.jpg", and handle -1 gives "PTP_FFFFFFFF.jpg" because %X
        // prints an int as its unsigned two's-complement digits. The field is therefore never
        // null, which equals() relies on.
        this.fileName = fileName == null || fileName.isEmpty()
                ? String.format("PTP_%08X.jpg", handle) : fileName;
        this.dateModifiedMillis = dateModifiedMillis;
    }

    public int handle() { return handle; }
    public int storageId() { return storageId; }
    public int objectFormat() { return objectFormat; }
    public long objectSize() { return objectSize; }
    public int parentObject() { return parentObject; }
    public String fileName() { return fileName; }
    /**
     * A new Date is built on each call, so callers cannot change the stored time through it.
     */
    public Date dateModified() { return new Date(dateModifiedMillis); }
    public long dateModifiedMillis() { return dateModifiedMillis; }
    /**
     * Matches only these two format codes; the pipeline also accepts some objects by their
     * .jpg/.jpeg name.
     */
    public boolean isJpeg() {
        return objectFormat == 0x3801 || objectFormat == 0x3808;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CameraObjectMetadata)) return false;
        final CameraObjectMetadata that = (CameraObjectMetadata) other;
        // fileName.equals cannot throw here because the constructor never stores a null name.
        return handle == that.handle
               && storageId == that.storageId
               && objectFormat == that.objectFormat
               && objectSize == that.objectSize
               && parentObject == that.parentObject
               && dateModifiedMillis == that.dateModifiedMillis
               && fileName.equals(that.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(handle, storageId, objectFormat, objectSize,
                parentObject, fileName, dateModifiedMillis);
    }
}
