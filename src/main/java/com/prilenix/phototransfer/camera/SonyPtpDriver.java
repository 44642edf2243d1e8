/*
 * Drives a Sony camera over PTP. In MTP mode every public call passes straight to the base driver.
 * In PC Remote mode, open performs a Sony handshake, and after that at most one captured object is
 * exposed at a time under a handle minted locally. listObjectHandles polls the bulk property dump
 * for the object-in-memory value; when a capture is waiting, it reads ObjectInfo from the fixed
 * camera handle and records the minted handle and its metadata as pending. readObjectInfo and
 * downloadObject accept only that pending handle, and a finished download clears it so the next
 * poll can mint a new one.
 */
package com.prilenix.phototransfer.camera;

import com.prilenix.phototransfer.PtpObjectInfoParser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Sony driver that owns all Alpha-specific PTP operations.
 *
 * <p>Sony bodies in MTP mode use the base ObjectInfo and GetObject path. PC Remote is
 * selected only through the profile registry; bodies without a profile are rejected.</p>
 */
public final class SonyPtpDriver extends BasePtpCameraDriver {
    /**
     * The camera serves the captured object under this fixed handle. The minted handles exist only
     * on this side of the connection.
     */
    private static final int PC_REMOTE_OBJECT_HANDLE = 0xffffc001;
    /**
     * Minted handles start here and wrap back to this value before they can reach 0 or
     * PC_REMOTE_OBJECT_HANDLE.
     */
    private static final int FIRST_SYNTHETIC_HANDLE = 0x60000000;
    private static final int SONY_PROPERTIES_HEADER_BYTES = 8;
    private static final int SONY_UINT16_DATA_TYPE = 0x0004;
    private static final int OP_GET_OBJECT_INFO = 0x1008;
    private static final int OP_GET_OBJECT = 0x1009;
    private static final int OP_SONY_CONNECT = 0x9201;
    private static final int OP_SONY_EXT_DEVICE_INFO = 0x9202;
    private static final int OP_SONY_GET_ALL_DEVICE_PROPERTIES = 0x9209;
    private static final int RESP_OPERATION_NOT_SUPPORTED = 0x2005;
    private static final int RESP_INVALID_OBJECT_HANDLE = 0x2009;
    private static final int RESP_STORE_NOT_AVAILABLE = 0x2013;
    private static final int SONY_PROP_OBJECT_IN_MEMORY = 0xd215;
    private final SonyCameraProfile profile;
    private final boolean pcRemote;
    private boolean remoteInitialized;
    /**
     * Null means nothing is pending. When set, it is the only handle that readObjectInfo and
     * downloadObject accept.
     */
    private Integer pendingSyntheticHandle;
    private CameraObjectMetadata pendingMetadata;
    private int nextSyntheticHandle = FIRST_SYNTHETIC_HANDLE;

    public SonyPtpDriver(CameraDeviceInfo device, PtpConnection connection) {
        super(device, connection);
        // The mode is fixed for the driver's lifetime, so a body with no profile is rejected here
        // and never reaches open.
        profile = SonyCameraProfile.find(device.vendorId(), device.productId());
        if (profile == null) throw new IllegalArgumentException("Unsupported Sony USB identity");
        pcRemote = profile.isPcRemote();
    }

    @Override
    public CameraDeviceInfo open() throws IOException {
        CameraDeviceInfo opened = super.open();
        if (!pcRemote) return opened;
        return performOperation(() -> {
            // Makes a repeated open within one session skip the handshake. beforeCloseSession
            // clears the flag so the next session performs the handshake again.
            if (remoteInitialized) return opened;
            // The check uses the operations the camera declared. If they are missing, the call
            // fails with response code 0x2005 before any Sony command is sent.
            if (!supportsOperation(OP_SONY_EXT_DEVICE_INFO)) {
                throw new PtpException(RESP_OPERATION_NOT_SUPPORTED,
                        "Sony PC Remote operations are not declared by this camera");
            }
            // PC Remote handshake: connect phases 1 and 2, device info exchange, phase 3.
            connection.execute(OP_SONY_CONNECT, 1, 0, 0);
            connection.execute(OP_SONY_CONNECT, 2, 0, 0);
            connection.execute(OP_SONY_EXT_DEVICE_INFO, 300, 1);
            connection.execute(OP_SONY_CONNECT, 3, 0, 0);
            remoteInitialized = true;
            return opened;
        });
    }

    @Override
    public List<Integer> listObjectHandles() throws IOException {
        if (!pcRemote) return super.listObjectHandles();
        return performOperation(() -> {
            ensureRemoteInitialized();
            // While an object is pending, the same handle is returned without polling, so the
            // caller sees a stable handle until it downloads the object.
            if (pendingSyntheticHandle != null) return Collections.singletonList(pendingSyntheticHandle);
            // Values at or below 0x8000 mean no captured object is waiting.
            if (readObjectInMemoryCount() <= 0x8000) {
                return Collections.emptyList();
            }
            // The handle is taken before the info read. If that read fails with invalid-handle or
            // store-not-available, the handle is used up, nothing becomes pending, and the next
            // poll tries again with a fresh handle.
            int handle = nextSyntheticHandle();
            try {
                pendingMetadata = readRemoteObjectInfo(handle);
            } catch (PtpException e) {
                if (e.responseCode() == RESP_INVALID_OBJECT_HANDLE
                        || e.responseCode() == RESP_STORE_NOT_AVAILABLE) {
                    return Collections.emptyList();
                }
                throw e;
            }
            // Set only after the metadata was read successfully, so a failed read never leaves a
            // handle pending.
            pendingSyntheticHandle = handle;
            return Collections.singletonList(handle);
        });
    }

    @Override
    public CameraObjectMetadata readObjectInfo(int handle) throws IOException {
        if (!pcRemote) return super.readObjectInfo(handle);
        return performOperation(() -> {
            requirePendingHandle(handle);
            // Reads the info again from the camera and replaces the stored copy instead of
            // returning the copy cached during listing.
            pendingMetadata = readRemoteObjectInfo(handle);
            return pendingMetadata;
        });
    }

    @Override
    public void downloadObject(int handle, OutputStream output, long maximumBytes)
            throws IOException {
        if (!pcRemote) {
            super.downloadObject(handle, output, maximumBytes);
            return;
        }
        performOperation(() -> {
            requirePendingHandle(handle);
            Objects.requireNonNull(output, "output");
            if (maximumBytes < 0) throw new IllegalArgumentException("maximumBytes must not be negative");
            // The transfer always targets the fixed camera handle; the handle the caller passes is
            // only checked against the pending one.
            connection.executeTo(OP_GET_OBJECT, output, maximumBytes,
                    PC_REMOTE_OBJECT_HANDLE);
            // Cleared only after executeTo returns normally. If the transfer throws, the object
            // stays pending and the download can be retried with the same handle.
            pendingSyntheticHandle = null;
            pendingMetadata = null;
            return null;
        });
    }

    @Override
    protected void beforeCloseSession() {
        remoteInitialized = false;
        pendingSyntheticHandle = null;
        pendingMetadata = null;
    }

    @Override
    public String connectionLabel() { return profile.connectionLabel(); }

    private CameraObjectMetadata readRemoteObjectInfo(int handle) throws IOException {
        try {
            CameraObjectMetadata parsed = PtpObjectInfoParser.parseMetadata(
                    handle, connection.execute(OP_GET_OBJECT_INFO,
                            PC_REMOTE_OBJECT_HANDLE).data());
            // Rebuilds the parsed metadata around the minted handle and forces its final field to
            // 0.
            return new CameraObjectMetadata(handle, parsed.storageId(), parsed.objectFormat(),
                    parsed.objectSize(), parsed.parentObject(), parsed.fileName(), 0L);
        } catch (IllegalArgumentException e) {
            throw new PtpException("Malformed Sony PC Remote ObjectInfo: " + e.getMessage());
        }
    }

    private int readObjectInMemoryCount() throws IOException {
        byte[] properties = connection.execute(OP_SONY_GET_ALL_DEVICE_PROPERTIES).data();
        return parseObjectInMemory(properties);
    }

    /**
     * The first four bytes of the header, read little-endian, must be positive. The scan then
     * moves one byte at a time from offset 8, looking for property code 0xd215 followed by data
     * type 0x0004. Within a match, the code reads get/set at +4, enabled at +5, the value at +8
     * and the form flag at +10, and it returns that value. Candidates that fail the flag checks
     * are skipped, and the scan continues past them.
     */
    private static int parseObjectInMemory(byte[] data) throws PtpException {
        if (data == null || data.length < SONY_PROPERTIES_HEADER_BYTES
                || uint32(data, 0) <= 0) {
            throw new PtpException("Malformed Sony bulk property response");
        }
        // The condition offset + 11 <= length guarantees that bytes offset through offset+10 exist
        // before any of them is read.
        for (int offset = SONY_PROPERTIES_HEADER_BYTES; offset + 11 <= data.length; offset++) {
            if (uint16(data, offset) != SONY_PROP_OBJECT_IN_MEMORY
                    || uint16(data, offset + 2) != SONY_UINT16_DATA_TYPE) continue;
            int getSet = data[offset + 4] & 0xff;
            int formFlag = data[offset + 10] & 0xff;
            int enabled = data[offset + 5] & 0xff;
            // Only form flag 1 adds a range check. Form flags 0 and 2 are accepted without extra
            // validation.
            if (!isSonyGetSet(getSet) || enabled > 2 || formFlag > 2
                    || (formFlag == 1 && !hasValidUint16Range(data, offset))) continue;
            return uint16(data, offset + 8);
        }
        throw new PtpException("Sony ObjectInMemory property is missing");
    }

    private static boolean isSonyGetSet(int value) {
        // The accepted values are 0, 1 and 0x80 through 0x84.
        return value <= 1 || (value >= 0x80 && value <= 0x84);
    }

    private static boolean hasValidUint16Range(byte[] data, int offset) {
        // A range needs 17 bytes: the minimum at +11, the maximum at +13 and the step at +15.
        if (offset + 17 > data.length) return false;
        int minimum = uint16(data, offset + 11);
        int maximum = uint16(data, offset + 13);
        int step = uint16(data, offset + 15);
        int current = uint16(data, offset + 8);
        // For example, a minimum of 0, a maximum of 0xffff, a step of 1 and a current value of
        // 0x8001 pass this check.
        return minimum <= current && current <= maximum && step > 0;
    }

    private void ensureRemoteInitialized() throws IOException {
        if (!remoteInitialized) throw new IOException("Sony PC Remote session is not initialized");
    }

    private void requirePendingHandle(int handle) throws PtpException {
        // Null is tested first because the comparison that follows unboxes the Integer.
        if (pendingSyntheticHandle == null || pendingSyntheticHandle != handle) {
            throw new PtpException(RESP_INVALID_OBJECT_HANDLE,
                    "Sony PC Remote object is no longer pending");
        }
    }

    private int nextSyntheticHandle() {
        int handle = nextSyntheticHandle++;
        // The counter climbs through the negative ints. After it hands out 0xffffc000, the next
        // value would equal the fixed handle, so it restarts at 0x60000000.
        if (nextSyntheticHandle == 0 || nextSyntheticHandle == PC_REMOTE_OBJECT_HANDLE) {
            nextSyntheticHandle = FIRST_SYNTHETIC_HANDLE;
        }
        return handle;
    }

    private static int uint16(byte[] data, int offset) {
        // Reads the bytes little-endian: the pair 0x15, 0xd2 gives 0xd215.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static long uint32(byte[] data, int offset) {
        return (data[offset] & 0xffL) | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16) | ((data[offset + 3] & 0xffL) << 24);
    }
}
