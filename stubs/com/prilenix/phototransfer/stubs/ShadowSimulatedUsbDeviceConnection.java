/*
 * Stand-in for the native USB I/O behind android.hardware.usb.UsbDeviceConnection: a Robolectric
 * shadow that carries bulk transfers to and from the SimulatedPtpCamera attached under the
 * connection's device name, and completes queued interrupt UsbRequests with its events in
 * requestWait. Robolectric's own shadow of this class can only write, so list this one together
 * with ShadowSimulatedUsbRequest in @Config(shadows = ...).
 */
package com.prilenix.phototransfer.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

@Implements(UsbDeviceConnection.class)
public class ShadowSimulatedUsbDeviceConnection {
    /** How long one wait for an event lasts before cancellation and closing are checked again. */
    private static final long WAIT_SLICE_MILLIS = 20;

    @RealObject
    private UsbDeviceConnection realConnection;
    private final List<ShadowSimulatedUsbRequest> requests = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    @Resetter
    public static void reset() {
        SimulatedCameraUsb.clear();
    }

    /** The camera behind this connection, or null once it was detached. */
    SimulatedPtpCamera camera() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device == null ? null : SimulatedCameraUsb.cameraFor(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return !closed && camera() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return !closed;
    }

    @Implementation
    protected void close() {
        if (closed) {
            return;
        }
        closed = true;
        SimulatedPtpCamera camera = camera();
        if (camera != null) {
            camera.connectionClosed();
        }
    }

    @Implementation
    protected String getSerial() {
        SimulatedPtpCamera camera = camera();
        return camera == null ? null : camera.serialNumber();
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(
            UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (buffer == null ? offset != 0 || length != 0
                : offset < 0 || length < 0 || offset > buffer.length - length) {
            throw new IllegalArgumentException("Buffer start or length out of bounds.");
        }
        SimulatedPtpCamera camera = camera();
        if (closed || camera == null) {
            return -1;
        }
        if (length == 0) {
            return 0;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return camera.read(buffer, offset, length);
        }
        return camera.receive(buffer, offset, length);
    }

    @Implementation
    protected UsbRequest requestWait() {
        try {
            return await(-1);
        } catch (TimeoutException cannotHappen) {
            return null;
        }
    }

    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must not be negative");
        }
        return await(timeout);
    }

    void register(ShadowSimulatedUsbRequest request) {
        requests.add(request);
    }

    void unregister(ShadowSimulatedUsbRequest request) {
        requests.remove(request);
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * Returns a cancelled request, or a queued interrupt request filled with the camera's next
     * event. Returns null when the connection is closed, the camera is gone, nothing is queued
     * any more, or the thread is interrupted. A negative timeout waits without limit.
     */
    private UsbRequest await(long timeoutMillis) throws TimeoutException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            SimulatedPtpCamera camera = camera();
            if (closed || camera == null) {
                return null;
            }
            ShadowSimulatedUsbRequest waiting = null;
            for (ShadowSimulatedUsbRequest request : requests) {
                if (request.takeCancellation()) {
                    return request.realRequest();
                }
                if (waiting == null && request.isQueued() && request.isInterruptIn()) {
                    waiting = request;
                }
            }
            if (waiting == null) {
                return null;
            }
            long slice = WAIT_SLICE_MILLIS;
            if (timeoutMillis >= 0) {
                slice = Math.min(slice, deadline - System.currentTimeMillis());
                if (slice <= 0) {
                    throw new TimeoutException("No USB request completed");
                }
            }
            byte[] event;
            try {
                event = camera.takeEvent(slice);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return null;
            }
            if (event != null) {
                waiting.complete(event);
                return waiting.realRequest();
            }
        }
    }
}
