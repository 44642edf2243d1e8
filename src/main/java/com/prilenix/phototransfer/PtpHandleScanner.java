/*
 * Gathers the object handles on one storage by combining several GetObjectHandles queries, then
 * walking folder objects recursively. It queries all formats first and then each image format, in
 * each case both over the whole storage and over the root only. The Reader supplies handle lists
 * and object formats. Handles come back deduplicated, in the order they were first seen. Visited
 * folders are recorded, so neither the known-folder pass nor the root walk lists a folder twice.
 */
package com.prilenix.phototransfer;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

final class PtpHandleScanner {
    /**
     * As a GetObjectHandles parent argument, 0 asks for objects anywhere on the storage and -1
     * (0xFFFFFFFF) for objects at the root only.
     */
    static final int PARENT_ALL_OBJECTS = 0;
    static final int PARENT_STORAGE_ROOT = -1;

    /**
     * Recursion limit; scanFolder returns without listing once depth exceeds it.
     */
    private static final int MAX_FOLDER_DEPTH = 8;
    private static final int[] IMAGE_FORMATS = new int[]{
            PtpProtocol.FORMAT_EXIF_JPEG,
            PtpProtocol.FORMAT_JFIF,
            PtpProtocol.FORMAT_PNG,
            PtpProtocol.FORMAT_BMP,
            PtpProtocol.FORMAT_GIF,
            PtpProtocol.FORMAT_TIFF,
            PtpProtocol.FORMAT_TIFF_EP,
    };

    private PtpHandleScanner() {
    }

    /**
     * Any Reader call that throws aborts the whole scan, with no partial result returned.
     */
    static Set<Integer> collectCandidateHandles(Reader reader, int storageId) throws IOException {
        LinkedHashSet<Integer> handles = new LinkedHashSet<>();

        // Object format 0 matches any format.
        addHandles(handles, reader.getObjectHandles(storageId, 0, PARENT_ALL_OBJECTS));
        addHandles(handles, reader.getObjectHandles(storageId, 0, PARENT_STORAGE_ROOT));
        for (int format : IMAGE_FORMATS) {
            addHandles(handles, reader.getObjectHandles(storageId, format, PARENT_ALL_OBJECTS));
            addHandles(handles, reader.getObjectHandles(storageId, format, PARENT_STORAGE_ROOT));
        }

        Set<Integer> visitedFolders = new HashSet<>();
        scanKnownFolders(reader, storageId, handles, visitedFolders);
        scanFolder(reader, storageId, PARENT_STORAGE_ROOT, handles, visitedFolders, 0);
        return handles;
    }

    private static void scanKnownFolders(
            Reader reader,
            int storageId,
            Set<Integer> handles,
            Set<Integer> visitedFolders
    ) throws IOException {
        // A copy is taken because scanFolder adds to handles while this loop runs, which would
        // break iteration over the live set.
        Integer[] snapshot = handles.toArray(new Integer[0]);
        for (int handle : snapshot) {
            if (visitedFolders.contains(handle)) {
                continue;
            }
            if (reader.getObjectFormat(handle) == PtpProtocol.FORMAT_ASSOCIATION) {
                visitedFolders.add(handle);
                // Folders found in the flat listings start at depth 1, so their subtrees stop one
                // level earlier than the root walk, which starts at 0.
                scanFolder(reader, storageId, handle, handles, visitedFolders, 1);
            }
        }
    }

    private static void scanFolder(
            Reader reader,
            int storageId,
            int parentHandle,
            Set<Integer> handles,
            Set<Integer> visitedFolders,
            int depth
    ) throws IOException {
        if (depth > MAX_FOLDER_DEPTH) {
            return;
        }
        int[] children = reader.getObjectHandles(storageId, 0, parentHandle);
        if (children == null) {
            return;
        }
        for (int child : children) {
            // Every child is recorded, folder or not, before checking whether its contents were
            // already listed.
            handles.add(child);
            if (visitedFolders.contains(child)) {
                continue;
            }
            if (reader.getObjectFormat(child) == PtpProtocol.FORMAT_ASSOCIATION) {
                visitedFolders.add(child);
                scanFolder(reader, storageId, child, handles, visitedFolders, depth + 1);
            }
        }
    }

    /**
     * A null list adds nothing.
     */
    private static void addHandles(Set<Integer> target, int[] handles) {
        if (handles == null) {
            return;
        }
        for (int handle : handles) {
            target.add(handle);
        }
    }

    interface Reader {
        int[] getObjectHandles(int storageId, int objectFormat, int associationHandle) throws IOException;

        int getObjectFormat(int objectHandle) throws IOException;
    }
}
