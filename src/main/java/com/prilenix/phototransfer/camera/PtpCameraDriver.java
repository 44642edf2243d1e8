package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A read-only camera session over PTP: opens the session, lists and reads objects, downloads them
 * and reports new ones through standard or polled events.
 */
public interface PtpCameraDriver extends PtpEventSource {

    /**
     * Opens the PTP session and returns the device with the names the camera reported.
     */
    CameraDeviceInfo open() throws IOException;

    /**
     * Object handles across all storages, without duplicates.
     */
    List<Integer> listObjectHandles() throws IOException;

    List<CameraObjectMetadata> listObjects() throws IOException;

    List<CameraObjectMetadata> listJpegs() throws IOException;

    CameraObjectMetadata readObjectInfo(int objectHandle) throws IOException;

    /**
     * Writes the object into output; an object larger than maximumBytes fails.
     */
    void downloadObject(int objectHandle, OutputStream output, long maximumBytes)
            throws IOException;

    /** A short description of the camera and connection mode, shown to the user. */
    String connectionLabel();

    void close() throws IOException;

    /**
     * True when new objects are found by calling pollEvents() rather than through standard
     * events.
     */
    default boolean supportsPolledEvents() {
        return false;
    }

    default List<CameraEvent> pollEvents() throws IOException {
        return Collections.emptyList();
    }

    /**
     * True when events may arrive before the object is listable, so the caller scans again a few
     * times after each event.
     */
    default boolean requiresEventCatchUp() {
        return false;
    }

    /**
     * Reads the metadata of at most readLimit handles, highest unsigned handle first, and returns
     * the JPEG with the latest modification time, or null when none was found. On equal times the
     * higher handle wins. Handles answered with Invalid_ObjectHandle are skipped but count toward
     * the limit; any other failure is thrown. Duplicate and null handles are ignored.
     */
    default CameraObjectMetadata findLatestJpeg(List<Integer> handles, int readLimit)
            throws IOException {
        if (handles == null || readLimit <= 0) {
            return null;
        }
        List<Integer> ordered = new ArrayList<>(new LinkedHashSet<>(handles));
        ordered.removeIf(handle -> handle == null);
        // Newest first: handles are treated as unsigned, so 0x80000000 sorts above 0x7FFFFFFF.
        ordered.sort((left, right) -> Integer.compareUnsigned(right, left));
        CameraObjectMetadata latest = null;
        int reads = 0;
        for (int handle : ordered) {
            if (reads++ >= readLimit) {
                break;
            }
            CameraObjectMetadata metadata;
            try {
                metadata = readObjectInfo(handle);
            } catch (PtpException failure) {
                // Invalid_ObjectHandle: the object went away after it was listed.
                if (failure.responseCode() == 0x2009) {
                    continue;
                }
                throw failure;
            }
            if (metadata == null || !metadata.isJpeg()) {
                continue;
            }
            // Strictly later only, so the first (highest) handle keeps a tie.
            if (latest == null
                    || metadata.dateModifiedMillis() > latest.dateModifiedMillis()) {
                latest = metadata;
            }
        }
        return latest;
    }
}
