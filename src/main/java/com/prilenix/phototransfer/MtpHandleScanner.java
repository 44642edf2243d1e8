/*
 * Collects the handles on one MTP storage that may be photos. It first merges flat handle queries,
 * made both unfiltered and per image format, each for "any parent" and for the storage root. It
 * then walks folders (association objects) recursively up to a fixed depth. All handles go into
 * one insertion-ordered set, so duplicates are dropped and the earliest position is kept. A shared
 * visited-folder set lets scanKnownFolders and the later root walk each descend into a given
 * folder only once.
 */
package com.prilenix.phototransfer;

import android.mtp.MtpConstants;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

final class MtpHandleScanner {
    static final int FORMAT_EXIF_JPEG = 0x3801;
    static final int FORMAT_TIFF_EP = 0x3802;
    static final int FORMAT_BMP = 0x3804;
    static final int FORMAT_GIF = 0x3807;
    static final int FORMAT_JFIF = 0x3808;
    static final int FORMAT_PNG = 0x380B;
    static final int FORMAT_TIFF = 0x380D;
    /**
     * Zero is passed both as the format argument, meaning any format, and as the parent argument,
     * meaning any parent.
     */
    static final int PARENT_ALL_OBJECTS = 0x00000000;
    /**
     * As an int this is -1, the parent value that selects objects sitting directly at the storage
     * root.
     */
    static final int PARENT_STORAGE_ROOT = 0xFFFFFFFF;

    /**
     * The root walk starts at depth 0 and known folders start at 1; scanFolder returns once depth
     * exceeds 8, so depth 8 is the deepest level listed.
     */
    private static final int MAX_FOLDER_DEPTH = 8;
    private static final int[] IMAGE_FORMATS = new int[] {
        FORMAT_EXIF_JPEG,
        FORMAT_JFIF,
        FORMAT_PNG,
        FORMAT_BMP,
        FORMAT_GIF,
        FORMAT_TIFF,
        FORMAT_TIFF_EP
    };

    /**
     * Abstracts the device calls so the scan logic can run against any source; getObjectHandles
     * may return null, which callers treat as no handles.
     */
    interface Reader {
        int[] getObjectHandles(int storageId, int format, int parent);
        int getObjectFormat(int handle);
    }

    private MtpHandleScanner() {
    }

    /**
     * Order matters: the flat queries must run first so that scanKnownFolders can find folders
     * among their results before the root walk runs.
     */
    static Set<Integer> collectCandidateHandles(Reader reader, int storageId) {
        LinkedHashSet<Integer> handles = new LinkedHashSet<>();
        addHandles(handles, reader.getObjectHandles(storageId, PARENT_ALL_OBJECTS, PARENT_ALL_OBJECTS));
        addHandles(handles, reader.getObjectHandles(storageId, PARENT_ALL_OBJECTS, PARENT_STORAGE_ROOT));
        for (int format : IMAGE_FORMATS) {
            addHandles(handles, reader.getObjectHandles(storageId, format, PARENT_ALL_OBJECTS));
            addHandles(handles, reader.getObjectHandles(storageId, format, PARENT_STORAGE_ROOT));
        }

        HashSet<Integer> visitedFolders = new HashSet<>();
        scanKnownFolders(reader, storageId, handles, visitedFolders);
        scanFolder(reader, storageId, PARENT_STORAGE_ROOT, handles, visitedFolders, 0);
        return handles;
    }

    private static void scanKnownFolders(
        Reader reader,
        int storageId,
        Set<Integer> handles,
        Set<Integer> visitedFolders
    ) {
        // Iterates a copy because scanFolder adds to handles during the loop, and iterating the
        // live LinkedHashSet would throw ConcurrentModificationException.
        Integer[] snapshot = handles.toArray(new Integer[0]);
        for (int handle : snapshot) {
            if (visitedFolders.contains(handle)) {
                continue;
            }
            // Costs one getObjectFormat call per unvisited handle; each folder found is scanned as
            // depth 1, whatever its real depth.
            if (reader.getObjectFormat(handle) == MtpConstants.FORMAT_ASSOCIATION) {
                visitedFolders.add(handle);
                scanFolder(reader, storageId, handle, handles, visitedFolders, 1);
            }
        }
    }

    private static void scanFolder(
        Reader reader,
        int storageId,
        int parent,
        Set<Integer> handles,
        Set<Integer> visitedFolders,
        int depth
    ) {
        if (depth > MAX_FOLDER_DEPTH) {
            return;
        }

        int[] children = reader.getObjectHandles(storageId, PARENT_ALL_OBJECTS, parent);
        if (children == null) {
            return;
        }
        for (int child : children) {
            // The child is added before the visited check, so folders appear in the result as well
            // as their contents.
            handles.add(child);
            if (visitedFolders.contains(child)) {
                continue;
            }
            if (reader.getObjectFormat(child) == MtpConstants.FORMAT_ASSOCIATION) {
                visitedFolders.add(child);
                scanFolder(reader, storageId, child, handles, visitedFolders, depth + 1);
            }
        }
    }

    private static void addHandles(Set<Integer> target, int[] handles) {
        if (handles == null) {
            return;
        }
        for (int handle : handles) {
            target.add(handle);
        }
    }
}
