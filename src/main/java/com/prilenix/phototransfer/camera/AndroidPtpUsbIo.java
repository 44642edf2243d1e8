/*
 * Opens a USB camera for PTP by describing each interface to a selection policy, then claiming the
 * chosen interface and its bulk-in, bulk-out and optional interrupt-in endpoints. Writes go
 * straight to the bulk-out endpoint. Reads are served from a 16 KiB read-ahead buffer that is
 * refilled by one bulk-in transfer at a time. An optional daemon thread waits on the interrupt
 * endpoint and passes parsed events to one listener. All USB calls go through
 * ConnectionOperations, and its Android form casts the plain Object handles to UsbInterface,
 * UsbEndpoint and UsbRequest. A shared closed flag, a read monitor and a subscription monitor keep
 * reads, subscription and close consistent.
 */
package com.prilenix.phototransfer.camera;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Claims a PTP Still Image interface and performs bulk and interrupt transfers over it.
 */
public final class AndroidPtpUsbIo implements PtpUsbIo {
    /**
     * Each bulk-in transfer asks for this many bytes (16384), whatever the caller's length, so
     * bytes past the caller's request are kept for later calls.
     */
    private static final int USB_READ_AHEAD_BYTES = 16 * 1024;
    /**
     * Capacity of the direct buffer queued for each interrupt transfer.
     */
    private static final int PTP_EVENT_BUFFER_BYTES = 64;

    private final ConnectionOperations connection;
    /**
     * Handles are typed as Object so that only the ConnectionOperations implementation decides
     * their real types.
     */
    private final Object usbInterface;
    private final Object bulkIn;
    private final Object bulkOut;
    /**
     * Null when no interrupt endpoint was selected; events are then unsupported and subscribing
     * throws.
     */
    private final Object interruptIn;
    private final String endpointDiagnostics;
    /**
     * Set once by close. Transfers check it before and after the blocking call, so a close that
     * happens during a transfer surfaces as IOException.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Serializes reads so that readAheadOffset and readAheadLength change together.
     */
    private final Object readMonitor = new Object();
    private final Object subscriptionMonitor = new Object();
    private final byte[] readAhead = new byte[USB_READ_AHEAD_BYTES];
    /**
     * At most one subscription at a time; guarded by subscriptionMonitor and cleared when that
     * subscription ends.
     */
    private EventSubscription activeSubscription;

    /**
     * Invariant: 0 <= readAheadOffset <= readAheadLength <= readAhead.length; both return to 0
     * once the buffered bytes are drained.
     */
    private int readAheadOffset;
    private int readAheadLength;

    /**
     * Opens and claims a PTP Still Image interface for the attached USB device.
     */
    public static AndroidPtpUsbIo open(UsbManager manager, UsbDevice device) throws IOException {
        Objects.requireNonNull(manager, "manager");
        Objects.requireNonNull(device, "device");
        final UsbEndpointSelectionPolicy.Selection selection;
        // The policy reports unusable layouts with IllegalArgumentException, which is rethrown as
        // IOException so callers handle one failure type.
        try {
            selection = UsbEndpointSelectionPolicy.select(
                    describeInterfaces(device),
                    CameraDriverFactory.allowsNonStillImageBulkInterface(
                            device.getVendorId(),
                            device.getProductId()));
        } catch (IllegalArgumentException exception) {
            throw new IOException(exception.getMessage(), exception);
        }
        // The selection's indexes are positions in the lists built by describeInterfaces, which
        // follow the device's own interface and endpoint order, so they can be passed straight
        // back here.
        UsbInterface usbInterface = device.getInterface(selection.interfaceIndex);
        UsbEndpoint bulkIn = usbInterface.getEndpoint(selection.bulkIn.endpointIndex);
        UsbEndpoint bulkOut = usbInterface.getEndpoint(selection.bulkOut.endpointIndex);
        UsbEndpoint interruptIn = selection.interruptIn == null
                ? null
                : usbInterface.getEndpoint(selection.interruptIn.endpointIndex);
        String endpointDiagnostics = diagnostics(
                selection.interfaceIndex,
                usbInterface,
                bulkIn,
                bulkOut,
                interruptIn);
        // openDevice returns null when the device cannot be opened.
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            throw new IOException("Unable to open USB device for PTP");
        }

        return open(
                new AndroidConnectionOperations(connection),
                usbInterface,
                bulkIn,
                bulkOut,
                interruptIn,
                endpointDiagnostics);
    }

    /**
     * Overload without an interrupt endpoint; the result reports no standard event support.
     */
    static AndroidPtpUsbIo open(
            ConnectionOperations connection,
            Object usbInterface,
            Object bulkIn,
            Object bulkOut,
            String endpointDiagnostics) throws IOException {
        return open(connection, usbInterface, bulkIn, bulkOut, null, endpointDiagnostics);
    }

    static AndroidPtpUsbIo open(
            ConnectionOperations connection,
            Object usbInterface,
            Object bulkIn,
            Object bulkOut,
            Object interruptIn,
            String endpointDiagnostics) throws IOException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(usbInterface, "usbInterface");
        Objects.requireNonNull(bulkIn, "bulkIn");
        Objects.requireNonNull(bulkOut, "bulkOut");
        Objects.requireNonNull(endpointDiagnostics, "endpointDiagnostics");
        // Whether the claim throws or returns false, the connection is closed before the
        // IOException is thrown, and any close failure is attached to it as suppressed.
        final boolean claimed;
        try {
            claimed = connection.claimInterface(usbInterface);
        } catch (RuntimeException exception) {
            IOException failure = new IOException("Unable to claim PTP Still Image interface", exception);
            closeAfterFailedClaim(connection, failure);
            throw failure;
        }
        if (!claimed) {
            IOException failure = new IOException("Unable to claim PTP Still Image interface");
            closeAfterFailedClaim(connection, failure);
            throw failure;
        }
        return new AndroidPtpUsbIo(
                connection,
                usbInterface,
                bulkIn,
                bulkOut,
                interruptIn,
                endpointDiagnostics);
    }

    private AndroidPtpUsbIo(
            ConnectionOperations connection,
            Object usbInterface,
            Object bulkIn,
            Object bulkOut,
            Object interruptIn,
            String endpointDiagnostics) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
        this.interruptIn = interruptIn;
        this.endpointDiagnostics = endpointDiagnostics;
    }

    public String endpointDiagnostics() {
        return endpointDiagnostics;
    }

    @Override
    public int write(byte[] buffer, int offset, int length, int timeoutMillis) throws IOException {
        // The count comes from bulkTransfer unchanged, including any negative failure value.
        ensureOpen();
        int written = connection.bulkTransfer(bulkOut, buffer, offset, length, timeoutMillis);
        // A close that ran during the transfer discards its result.
        ensureOpen();
        return written;
    }

    @Override
    public int read(byte[] buffer, int offset, int length, int timeoutMillis) throws IOException {
        Objects.requireNonNull(buffer, "buffer");
        // Comparing offset with buffer.length - length avoids the int overflow that offset +
        // length could hit.
        if (offset < 0 || length < 0 || offset > buffer.length - length) {
            throw new IndexOutOfBoundsException("Invalid PTP USB read range");
        }
        if (length == 0) {
            return 0;
        }
        ensureOpen();
        synchronized (readMonitor) {
            // Checked again after taking the lock, because close may have run while this thread
            // waited for it.
            ensureOpen();
            // Serve leftover bytes from the previous bulk transfer before reading again.
            int bufferedBytes = copyReadAhead(buffer, offset, length);
            if (bufferedBytes > 0) {
                return bufferedBytes;
            }
            int received = connection.bulkTransfer(bulkIn, readAhead, 0, readAhead.length, timeoutMillis);
            ensureOpen();
            // Zero or negative results are returned as they are, and the read-ahead stays empty.
            if (received <= 0) {
                return received;
            }
            if (received > readAhead.length) {
                throw new IOException("PTP USB read exceeded the supplied buffer");
            }
            readAheadOffset = 0;
            readAheadLength = received;
            return copyReadAhead(buffer, offset, length);
        }
    }

    @Override
    public boolean supportsStandardEvents() {
        // Also false after close, even when an interrupt endpoint exists.
        return interruptIn != null && !closed.get();
    }

    @Override
    public PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener listener)
            throws IOException {
        Objects.requireNonNull(listener, "listener");
        ensureOpen();
        if (interruptIn == null) {
            throw new IOException("PTP USB interrupt endpoint is unavailable");
        }
        // A second subscription is refused until the first one ends or is closed.
        synchronized (subscriptionMonitor) {
            ensureOpen();
            if (activeSubscription != null) {
                throw new IOException("A standard PTP event subscription is already active");
            }
            // If createRequest throws, activeSubscription stays null and no thread is started.
            Object request = connection.createRequest(interruptIn);
            EventSubscription subscription = new EventSubscription(request, listener);
            // Set before the thread starts, so that clearActiveSubscription in the thread's
            // finally block finds it even if the thread ends at once.
            activeSubscription = subscription;
            subscription.start();
            return subscription;
        }
    }

    /**
     * Copies min(available, maximumLength) bytes; a result of 0 tells read to start a new
     * transfer.
     */
    private int copyReadAhead(byte[] target, int offset, int maximumLength) {
        int available = readAheadLength - readAheadOffset;
        if (available <= 0) {
            return 0;
        }
        int copied = Math.min(available, maximumLength);
        System.arraycopy(readAhead, readAheadOffset, target, offset, copied);
        readAheadOffset += copied;
        if (readAheadOffset == readAheadLength) {
            readAheadOffset = 0;
            readAheadLength = 0;
        }
        return copied;
    }

    @Override
    public void close() {
        // Only the first call releases anything; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        EventSubscription subscription;
        // The subscription is read under the lock but closed outside it. Its interrupt request is
        // cancelled and closed before the interface is released and the connection closed.
        synchronized (subscriptionMonitor) {
            subscription = activeSubscription;
        }
        if (subscription != null) {
            subscription.close();
        }
        // The finally block closes the connection even if releasing the interface throws.
        try {
            connection.releaseInterface(usbInterface);
        } finally {
            connection.close();
        }
    }

    private void ensureOpen() throws IOException {
        if (closed.get()) {
            throw new IOException("PTP USB connection is closed");
        }
    }

    private static void closeAfterFailedClaim(ConnectionOperations connection, IOException failure) {
        try {
            connection.close();
        } catch (RuntimeException cleanupFailure) {
            failure.addSuppressed(cleanupFailure);
        }
    }

    /**
     * The list order matches the device's interface and endpoint indexes, which is how the indexes
     * in a Selection map back to real objects.
     */
    private static List<UsbEndpointSelectionPolicy.InterfaceInfo> describeInterfaces(UsbDevice device) {
        List<UsbEndpointSelectionPolicy.InterfaceInfo> interfaces = new ArrayList<>();
        for (int interfaceIndex = 0; interfaceIndex < device.getInterfaceCount(); interfaceIndex++) {
            UsbInterface usbInterface = device.getInterface(interfaceIndex);
            List<UsbEndpointSelectionPolicy.EndpointInfo> endpoints = new ArrayList<>();
            for (int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount(); endpointIndex++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                endpoints.add(new UsbEndpointSelectionPolicy.EndpointInfo(
                        endpoint.getType(),
                        endpoint.getDirection()));
            }
            interfaces.add(new UsbEndpointSelectionPolicy.InterfaceInfo(
                    usbInterface.getInterfaceClass(),
                    endpoints));
        }
        return interfaces;
    }

    private static String diagnostics(
            int interfaceIndex,
            UsbInterface usbInterface,
            UsbEndpoint bulkIn,
            UsbEndpoint bulkOut,
            UsbEndpoint interruptIn) {
        // Endpoint addresses print as two hex digits, such as bulkIn=0x81; an absent interrupt
        // endpoint prints as interruptIn=none.
        return String.format(
                Locale.US,
                "interfaceIndex=%d interfaceId=%d class=%d bulkIn=0x%02X bulkOut=0x%02X interruptIn=%s",
                interfaceIndex,
                usbInterface.getId(),
                usbInterface.getInterfaceClass(),
                bulkIn.getAddress(),
                bulkOut.getAddress(),
                interruptIn == null
                        ? "none"
                        : String.format(Locale.US, "0x%02X", interruptIn.getAddress()));
    }

    private void clearActiveSubscription(EventSubscription subscription) {
        synchronized (subscriptionMonitor) {
            // An identity check, so a subscription that ends late cannot clear a newer one.
            if (activeSubscription == subscription) {
                activeSubscription = null;
            }
        }
    }

    /**
     * Runs a loop on its own daemon thread that queues one interrupt request, waits for it and
     * parses the bytes received into an event for the listener, until closed. The three flags make
     * cancelling and closing the request happen at most once between the thread and close().
     */
    private final class EventSubscription implements PtpEventSource.Subscription, Runnable {
        /**
         * True until close() or the end of the loop; the compareAndSet in close() makes sure
         * cancelRequest is called at most once.
         */
        private final AtomicBoolean active = new AtomicBoolean(true);
        private final AtomicBoolean requestClosed = new AtomicBoolean();
        /**
         * Once set, errors caused by cancelling are neither kept nor passed to the listener.
         */
        private final AtomicBoolean cancellationRequested = new AtomicBoolean();
        private final ByteBuffer buffer = ByteBuffer.allocateDirect(PTP_EVENT_BUFFER_BYTES);
        private final Object request;
        private final PtpEventSource.Listener listener;
        private final Thread thread;

        private EventSubscription(Object request, PtpEventSource.Listener listener) {
            this.request = Objects.requireNonNull(request, "request");
            this.listener = listener;
            this.thread = new Thread(this, "ptp-usb-events");
            // A daemon thread, so a blocked wait never keeps the JVM alive.
            thread.setDaemon(true);
        }

        private void start() {
            thread.start();
        }

        @Override
        public void run() {
            IOException failure = null;
            try {
                while (active.get() && !closed.get()) {
                    ((Buffer) buffer).clear();
                    if (!connection.queueRequest(request, buffer)) {
                        throw new IOException("Unable to queue PTP interrupt request");
                    }
                    // The wait returns whichever request completed on the connection. Any result
                    // other than this subscription's request, null included, is treated as an
                    // error below.
                    Object completed = connection.waitForRequest();
                    // After a cancel or close, the completed result is dropped instead of parsed.
                    if (!active.get() || closed.get()) {
                        break;
                    }
                    if (completed != request) {
                        throw new IOException("Unexpected USB request completed");
                    }
                    // Example: a 12-byte event leaves the position at 12. After the flip, get
                    // copies those 12 bytes and parse receives length 12.
                    int size = buffer.position();
                    byte[] data = new byte[size];
                    ((Buffer) buffer).flip();
                    buffer.get(data);
                    PtpEvent event = PtpEventParser.parse(data, data.length);
                    listener.onEvent(event);
                }
            } catch (IOException exception) {
                // Errors after cancellation or close come from shutting down and are not reported.
                if (!cancellationRequested.get() && !closed.get()) {
                    failure = exception;
                }
            } catch (RuntimeException exception) {
                if (!cancellationRequested.get() && !closed.get()) {
                    failure = new IOException("PTP interrupt listener failed", exception);
                }
            } finally {
                active.set(false);
                closeRequestOnce();
                clearActiveSubscription(this);
            }
            // The failure is reported only after cleanup, so the listener sees a subscription that
            // has already ended; anything thrown by onFailure is swallowed.
            if (failure != null && !cancellationRequested.get()) {
                try {
                    listener.onFailure(failure);
                } catch (RuntimeException | Error ignored) {
                    // Failures thrown by the listener are ignored.
                }
            }
        }

        @Override
        public void close() {
            // Set before cancelling, so any error the woken thread hits is treated as expected.
            cancellationRequested.set(true);
            if (active.compareAndSet(true, false)) {
                try {
                    connection.cancelRequest(request);
                } catch (RuntimeException ignored) {
                    // Cancellation failures are ignored; the request is closed below.
                }
            }
            closeRequestOnce();
            clearActiveSubscription(this);
            // The interrupt covers a thread blocked somewhere other than the USB wait, such as
            // inside the listener.
            thread.interrupt();
        }

        private void closeRequestOnce() {
            if (!requestClosed.compareAndSet(false, true)) {
                return;
            }
            try {
                connection.closeRequest(request);
            } catch (RuntimeException ignored) {
                // Close failures are ignored.
            }
        }
    }

    /**
     * A seam over the USB connection whose methods take the opaque handles stored by the outer
     * class, so the package-private open overloads can run without Android USB objects.
     */
    interface ConnectionOperations {
        boolean claimInterface(Object usbInterface);

        int bulkTransfer(Object endpoint, byte[] buffer, int offset, int length, int timeoutMillis);

        Object createRequest(Object endpoint) throws IOException;

        boolean queueRequest(Object request, ByteBuffer buffer);

        Object waitForRequest();

        void cancelRequest(Object request);

        void closeRequest(Object request);

        void releaseInterface(Object usbInterface);

        void close();
    }

    private static final class AndroidConnectionOperations implements ConnectionOperations {
        private final UsbDeviceConnection connection;

        private AndroidConnectionOperations(UsbDeviceConnection connection) {
            this.connection = connection;
        }

        @Override
        public boolean claimInterface(Object usbInterface) {
            // Passing true lets Android detach a kernel driver that holds the interface.
            return connection.claimInterface((UsbInterface) usbInterface, true);
        }

        @Override
        public int bulkTransfer(Object endpoint, byte[] buffer, int offset, int length, int timeoutMillis) {
            return connection.bulkTransfer((UsbEndpoint) endpoint, buffer, offset, length, timeoutMillis);
        }

        @Override
        public Object createRequest(Object endpoint) throws IOException {
            UsbRequest request = new UsbRequest();
            // A request that fails to initialize is closed before throwing so that its resources
            // are released.
            if (!request.initialize(connection, (UsbEndpoint) endpoint)) {
                request.close();
                throw new IOException("Unable to initialize PTP interrupt request");
            }
            return request;
        }

        @Override
        public boolean queueRequest(Object request, ByteBuffer buffer) {
            return ((UsbRequest) request).queue(buffer);
        }

        @Override
        public Object waitForRequest() {
            return connection.requestWait();
        }

        @Override
        public void cancelRequest(Object request) {
            ((UsbRequest) request).cancel();
        }

        @Override
        public void closeRequest(Object request) {
            ((UsbRequest) request).close();
        }

        @Override
        public void releaseInterface(Object usbInterface) {
            connection.releaseInterface((UsbInterface) usbInterface);
        }

        @Override
        public void close() {
            connection.close();
        }
    }
}
