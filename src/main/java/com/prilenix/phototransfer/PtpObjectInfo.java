/*
 * Immutable holder for the ObjectInfo fields this package uses; PtpObjectInfoParser.parse fills it
 * from a GetObjectInfo dataset, and every field is fixed at construction.
 */
package com.prilenix.phototransfer;

final class PtpObjectInfo {
    final int handle;
    final int storageId;
    final int objectFormat;
    final long compressedSize;
    final int parentObject;
    final String fileName;
    final long dateModified;

    PtpObjectInfo(
            int handle,
            int storageId,
            int objectFormat,
            long compressedSize,
            int parentObject,
            String fileName,
            long dateModified
    ) {
        this.handle = handle;
        this.storageId = storageId;
        this.objectFormat = objectFormat;
        this.compressedSize = compressedSize;
        this.parentObject = parentObject;
        this.fileName = fileName;
        this.dateModified = dateModified;
    }
}
