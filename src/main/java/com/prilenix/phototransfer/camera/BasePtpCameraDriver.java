/*
 * Runs PTP commands for a camera over a PtpConnection. open() starts a session and parses the
 * GetDeviceInfo reply into the set of supported opcodes and a manufacturer and model name. The
 * listing, info and download methods then issue GetStorageIDs, GetObjectHandles, GetObjectInfo and
 * GetObject. Most commands go through performOperation, which serialises them on one reentrant
 * lock and refuses work once close() has started, so nested calls such as listObjects calling
 * listObjectHandles and readObjectInfo reuse the lock already held. Those commands need open()
 * first. close() ends the session once, then closes the connection. Subclasses get the connection,
 * supportsOperation, ensureOpen and the beforeCloseSession hook.
 */
package com.prilenix.phototransfer.camera;

import com.prilenix.phototransfer.PtpObjectInfoParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BasePtpCameraDriver implements PtpCameraDriver {

    /**
     * Session id sent with OpenSession; open() sends it at most once per driver while the session
     * stays open, so a fixed value is enough.
     */
    private static final int SESSION_ID = 1;
    /**
     * Zero format and association arguments to GetObjectHandles, sent after the storage id, so
     * each storage is listed without filtering by format or folder.
     */
    private static final int ROOT_AND_ALL_ASSOCIATIONS = 0x00000000;
    private static final int ALL_FORMATS = 0x00000000;

    protected final PtpConnection connection;

    /**
     * Reentrant so an operation lambda can call other public methods of this driver without
     * deadlocking; close() also tries it so that CloseSession is never sent while a command is in
     * flight.
     */
    private final ReentrantLock operationLock = new ReentrantLock();
    /**
     * Flipped once by close() via compareAndSet; checked before and after every locked operation
     * and by ensureOpen.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final CameraDeviceInfo usbDevice;

    /**
     * Volatile because ensureOpen reads it without the lock, e.g. from subscribeStandardEvents.
     */
    private volatile boolean sessionOpen;
    private CameraDeviceInfo openedDevice;
    /**
     * Written only inside open() under the lock; empty until a DeviceInfo has been parsed, so
     * supportsOperation returns false before open().
     */
    private Set<Integer> supportedOperations = Collections.emptySet();

    @FunctionalInterface
    protected interface CameraOperation<T> {
        T run() throws IOException;
    }

    protected BasePtpCameraDriver(CameraDeviceInfo usbDevice,
            PtpConnection connection) {
        this.usbDevice = Objects.requireNonNull(usbDevice, "usbDevice");
        this.connection = Objects.requireNonNull(connection, "connection");
    }

    /**
     * Checks closed before running so no command starts after close() begins. Checks again after
     * running so that a result finished while close() was running turns into an IOException
     * instead of being returned. The lock is released in finally even when the operation throws.
     */
    protected final <T> T performOperation(CameraOperation<T> operation)
            throws IOException {
        Objects.requireNonNull(operation, "operation");
        operationLock.lock();
        try {
            ensureNotClosed();
            T result = operation.run();
            ensureNotClosed();
            return result;
        } finally {
            operationLock.unlock();
        }
    }

    @Override
    public CameraDeviceInfo open() throws IOException {
        // A second call returns the cached device without resending OpenSession. sessionOpen is
        // set only after DeviceInfo parses, so a malformed reply leaves the flag false and a retry
        // sends OpenSession again. The parser's IllegalArgumentException is rethrown as a
        // PtpException carrying its message.
        return performOperation(() -> {
            if (sessionOpen) {
                return openedDevice;
            }
            // OpenSession
            connection.execute(0x1002, SESSION_ID);
            // GetDeviceInfo
            PtpResult result = connection.execute(0x1001);
            DeviceIdentity identity;
            try {
                identity = DeviceInfoParser.parse(result.data());
            } catch (IllegalArgumentException error) {
                throw new PtpException(
                        "Malformed PTP DeviceInfo: " + error.getMessage());
            }
            supportedOperations = identity.supportedOperations;
            // withPtpIdentity keeps the USB-derived names wherever the DeviceInfo strings are null
            // or blank.
            openedDevice = usbDevice.withPtpIdentity(
                    identity.manufacturer,
                    identity.model);
            sessionOpen = true;
            return openedDevice;
        });
    }

    /**
     * Answers only from the opcode list of the DeviceInfo read by open(); false for every opcode
     * before that.
     */
    protected final boolean supportsOperation(int opcode) {
        return supportedOperations.contains(opcode);
    }

    @Override
    public boolean supportsStandardEvents() {
        return connection.supportsStandardEvents();
    }

    @Override
    public PtpEventSource.Subscription subscribeStandardEvents(
            PtpEventSource.Listener listener) throws IOException {
        // Checks the session but does not take the operation lock, so it can run while another
        // command is in progress.
        ensureOpen();
        return connection.subscribeStandardEvents(listener);
    }

    /**
     * Called by close() under the lock, only while a session is open and before CloseSession;
     * anything it throws is collected and CloseSession is still attempted.
     */
    protected void beforeCloseSession() throws IOException {
    }

    @Override
    public List<Integer> listObjectHandles() throws IOException {
        // Queries each storage id and merges its handles in order of first appearance, with the
        // LinkedHashSet dropping duplicates. A storage that answers Store_Not_Available is
        // skipped, and any other failure aborts the call. Example: storages A and B, A
        // unavailable, B returns [5, 7], so the result is [5, 7]. If both are unavailable, A's
        // exception is thrown. Zero storages yield an empty list.
        return performOperation(() -> {
            ensureOpen();
            // GetStorageIDs
            PtpResult storageIdsResult = connection.execute(0x1004);
            int[] storageIds = parseUInt32ArrayStrict(
                    storageIdsResult.data(), "StorageIDs");
            Set<Integer> handles = new LinkedHashSet<>();
            PtpException firstStorageFailure = null;
            int successfulStorages = 0;
            for (int storageId : storageIds) {
                int[] params = new int[] {
                        storageId,
                        ALL_FORMATS,
                        ROOT_AND_ALL_ASSOCIATIONS
                };
                int[] storageHandles;
                try {
                    // GetObjectHandles
                    storageHandles = parseUInt32ArrayStrict(
                            connection.execute(0x1007, params).data(),
                            "ObjectHandles");
                } catch (PtpException storageFailure) {
                    // Store_Not_Available
                    if (storageFailure.responseCode() != 0x2013) {
                        throw storageFailure;
                    }
                    if (firstStorageFailure == null) {
                        firstStorageFailure = storageFailure;
                    }
                    continue;
                }
                successfulStorages++;
                for (int objectHandle : storageHandles) {
                    handles.add(objectHandle);
                }
            }
            // Throws only when every storage failed with Store_Not_Available; one successful
            // storage, even if it returns no handles, gives a normal result.
            if (storageIds.length > 0 && successfulStorages == 0
                    && firstStorageFailure != null) {
                throw firstStorageFailure;
            }
            return Collections.unmodifiableList(
                    new ArrayList<>(handles));
        });
    }

    @Override
    public List<CameraObjectMetadata> listObjects() throws IOException {
        // The nested listObjectHandles and readObjectInfo calls re-enter the lock this thread
        // already holds. A handle that disappears between listing and reading, signalled by
        // Invalid_ObjectHandle, is left out, so the result can be shorter than the handle list.
        return performOperation(() -> {
            ensureOpen();
            List<CameraObjectMetadata> objects = new ArrayList<>();
            for (int handle : listObjectHandles()) {
                try {
                    objects.add(readObjectInfo(handle));
                } catch (PtpException failure) {
                    // Invalid_ObjectHandle: skip the object
                    if (failure.responseCode() == 0x2009) {
                        continue;
                    }
                    throw failure;
                }
            }
            return Collections.unmodifiableList(objects);
        });
    }

    @Override
    public List<CameraObjectMetadata> listJpegs() throws IOException {
        // Not wrapped in performOperation itself; the locking happens inside listObjects. Null
        // entries are skipped before isJpeg is called.
        List<CameraObjectMetadata> objects = listObjects();
        List<CameraObjectMetadata> jpegs = new ArrayList<>();
        for (CameraObjectMetadata object : objects) {
            if (object != null && object.isJpeg()) {
                jpegs.add(object);
            }
        }
        return Collections.unmodifiableList(jpegs);
    }

    @Override
    public CameraObjectMetadata readObjectInfo(int objectHandle)
            throws IOException {
        // Parser failures arrive as IllegalArgumentException and are rethrown as PtpException, so
        // callers see one failure type for a bad ObjectInfo.
        return performOperation(() -> {
            ensureOpen();
            try {
                // GetObjectInfo
                PtpResult result = connection.execute(0x1008, objectHandle);
                return PtpObjectInfoParser.parseMetadata(
                        objectHandle, result.data());
            } catch (IllegalArgumentException error) {
                throw new PtpException(
                        "Malformed PTP ObjectInfo: " + error.getMessage());
            }
        });
    }

    @Override
    public void downloadObject(int objectHandle, OutputStream output,
            long maximumBytes) throws IOException {
        performOperation(() -> {
            // The session check comes before argument validation, so a closed session reports an
            // IOException even when the arguments are also bad; a maximumBytes of zero is accepted
            // and passed through.
            ensureOpen();
            Objects.requireNonNull(output, "output");
            if (maximumBytes < 0L) {
                throw new IllegalArgumentException(
                        "maximumBytes must not be negative");
            }
            // GetObject
            connection.executeTo(0x1009,
                    output, maximumBytes, objectHandle);
            return null;
        });
    }

    @Override
    public void close() throws IOException {
        // Only the first call does any work; later or concurrent calls return at once without
        // error.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        Exception failure = null;
        // Skipped when this thread already holds the lock (close() called from inside an
        // operation) or another thread does. In that case no CloseSession is sent, but the
        // connection is still closed below.
        boolean ownsSessionClose = !operationLock.isHeldByCurrentThread()
                && operationLock.tryLock();
        if (ownsSessionClose) {
            try {
                if (sessionOpen) {
                    try {
                        beforeCloseSession();
                    } catch (IOException | RuntimeException error) {
                        failure = append(failure, error);
                    }
                    try {
                        // CloseSession
                        connection.execute(0x1003);
                    } catch (IOException | RuntimeException error) {
                        failure = append(failure, error);
                    } finally {
                        // Cleared even when CloseSession fails, so ensureOpen rejects everything
                        // afterwards.
                        sessionOpen = false;
                    }
                }
            } finally {
                operationLock.unlock();
            }
        }
        try {
            // Runs whether or not the session could be closed, so the connection is released on
            // every path past the first-call check.
            connection.close();
        } catch (IOException | RuntimeException error) {
            failure = append(failure, error);
        }
        // The first failure is thrown, and later ones are attached to it as suppressed. Only
        // IOException and RuntimeException are ever collected, so these two checks cover every
        // case.
        if (failure instanceof IOException) {
            throw (IOException) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
    }

    private void ensureNotClosed() throws IOException {
        if (closed.get()) {
            throw new IOException("Camera driver is closed");
        }
    }

    protected final void ensureOpen() throws IOException {
        // Also fails once close() has begun, even if sessionOpen is still true because close()
        // could not take the lock.
        if (!sessionOpen || closed.get()) {
            throw new IOException("Camera session is not open");
        }
    }

    /**
     * Keeps the earliest exception as the one thrown and records later ones as suppressed on it.
     */
    private static Exception append(Exception primary,
            Exception secondary) {
        if (primary == null) {
            return secondary;
        }
        primary.addSuppressed(secondary);
        return primary;
    }

    /**
     * Layout is a little-endian uint32 count followed by that many uint32 values, and the payload
     * must be exactly 4 + 4 × count bytes. Example: 02 00 00 00 05 00 00 00 07 00 00 00 is 12
     * bytes, equal to 4 + 2 × 4, and gives [5, 7]. The count is read unsigned into a long so the
     * length check cannot overflow. Once the lengths match, the count fits an int, so the cast is
     * exact.
     */
    protected static int[] parseUInt32ArrayStrict(byte[] data, String container)
            throws PtpException {
        if (data == null || data.length < 4) {
            throw malformedArray(container, "payload is truncated");
        }
        long count = uint32(data, 0);
        long expectedLength = 4L + count * 4L;
        if (expectedLength != data.length) {
            throw malformedArray(container,
                    "count does not match payload");
        }
        int[] values = new int[(int) count];
        for (int i = 0; i < values.length; i++) {
            // Values are kept as Java ints, so a handle above 0x7FFFFFFF becomes negative but
            // keeps its bit pattern.
            values[i] = signedUInt32(data, 4 + i * 4);
        }
        return values;
    }

    private static PtpException malformedArray(String container,
            String reason) {
        return new PtpException(
                "Malformed PTP " + container + ": " + reason);
    }

    private static long uint32(byte[] data, int offset) {
        // Masking after the signed read gives the 0 to 4294967295 range; e.g. FF FF FF FF yields
        // 4294967295 rather than -1.
        return signedUInt32(data, offset) & 0xffffffffL;
    }

    private static int signedUInt32(byte[] data, int offset) {
        // Least significant byte first; each byte is masked so sign extension cannot spill into
        // higher bits.
        return ((data[offset] & 0xff))
                | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 3] & 0xff) << 24);
    }

    /**
     * Holds the three DeviceInfo fields open() keeps; the opcode set is copied into an
     * unmodifiable, insertion-ordered set.
     */
    private static final class DeviceIdentity {
        private final String manufacturer;
        private final String model;
        private final Set<Integer> supportedOperations;

        private DeviceIdentity(String manufacturer, String model,
                Set<Integer> supportedOperations) {
            this.manufacturer = manufacturer;
            this.model = model;
            this.supportedOperations = Collections.unmodifiableSet(
                    new LinkedHashSet<>(supportedOperations));
        }
    }

    private static final class DeviceInfoParser {

        /**
         * Reads the DeviceInfo fields in dataset order and keeps only the operations list,
         * manufacturer and model. requireEnd makes any trailing bytes an error, which fails
         * open().
         */
        private static DeviceIdentity parse(byte[] data) {
            Cursor cursor = new Cursor(data, "DeviceInfo");
            cursor.skip(2); // StandardVersion
            cursor.skip(4); // VendorExtensionID
            cursor.skip(2); // VendorExtensionVersion
            cursor.readString(); // VendorExtensionDesc
            cursor.skip(2); // FunctionalMode
            Set<Integer> operations = cursor.readUInt16Set();
            cursor.skipUInt16Array(); // Events
            cursor.skipUInt16Array(); // DeviceProperties
            cursor.skipUInt16Array(); // CaptureFormats
            cursor.skipUInt16Array(); // ImageFormats
            String manufacturer = cursor.readString();
            String model = cursor.readString();
            cursor.readString(); // Device Version
            cursor.readString(); // Serial Number
            cursor.requireEnd();
            return new DeviceIdentity(manufacturer, model, operations);
        }
    }

    /**
     * Forward-only reader over one payload. Every failure is an IllegalArgumentException naming
     * the container, and callers convert it to PtpException.
     */
    private static final class Cursor {
        private final String container;
        private final byte[] data;
        private int offset;

        private Cursor(byte[] data, String container) {
            if (data == null) {
                throw new IllegalArgumentException(container
                        + " payload is null");
            }
            this.data = data;
            this.container = container;
        }

        private void skip(int length) {
            require(length);
            offset += length;
        }

        private void skipUInt16Array() {
            readUInt16Set();
        }

        /**
         * Reads a uint32 count, then that many little-endian uint16 values. The count is checked
         * in long arithmetic against the remaining bytes before the loop, so a huge count fails
         * cleanly instead of overflowing. Duplicates collapse, so the set can be smaller than the
         * count.
         */
        private Set<Integer> readUInt16Set() {
            require(4);
            long count = uint32(data, offset);
            offset += 4;
            long byteLength = count * 2L;
            if (byteLength > data.length - offset) {
                throw new IllegalArgumentException(
                        container + " array overruns payload");
            }
            Set<Integer> values = new LinkedHashSet<>();
            for (long i = 0; i < count; i++) {
                values.add((data[offset] & 0xff)
                        | ((data[offset + 1] & 0xff) << 8));
                offset += 2;
            }
            return values;
        }

        /**
         * The first byte gives the number of UTF-16LE code units including the null terminator,
         * and 0 means an empty string with no further bytes. Example: a count of 3 takes 6 bytes,
         * two characters plus 00 00, and decodes the first 4. A count of 1 is just the terminator
         * and yields "".
         */
        private String readString() {
            require(1);
            int characters = data[offset++] & 0xff;
            if (characters == 0) {
                return "";
            }
            int byteLength = characters * 2;
            require(byteLength);
            int payloadLength = byteLength - 2;
            if (data[offset + payloadLength] != 0
                    || data[offset + payloadLength + 1] != 0) {
                throw new IllegalArgumentException(
                        container + " string has no terminator");
            }
            String value = new String(data, offset, payloadLength,
                    StandardCharsets.UTF_16LE);
            offset += byteLength;
            return value;
        }

        /**
         * Written as offset > length - byteLength so it cannot overflow int the way offset +
         * byteLength could; negative lengths are rejected outright.
         */
        private void require(int byteLength) {
            if (byteLength < 0
                    || offset > data.length - byteLength) {
                throw new IllegalArgumentException(
                        container + " payload is truncated");
            }
        }

        private void requireEnd() {
            if (offset != data.length) {
                throw new IllegalArgumentException(
                        container + " payload has trailing bytes");
            }
        }
    }
}
