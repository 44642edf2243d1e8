/*
 * Stand-in for the native side of android.hardware.usb.UsbRequest: a Robolectric shadow that
 * remembers the buffer a request was queued with, so ShadowSimulatedUsbDeviceConnection.requestWait
 * can fill it with an event container from the SimulatedPtpCamera. Use together with
 * ShadowSimulatedUsbDeviceConnection in @Config(shadows = ...).
 */
package com.prilenix.phototransfer.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowSimulatedUsbRequest {
    @RealObject
    private UsbRequest realRequest;
    private ShadowSimulatedUsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private ByteBuffer buffer;
    private int maximumLength;
    private boolean cancelled;

    @Implementation
    protected synchronized boolean initialize(UsbDeviceConnection usbConnection, UsbEndpoint usbEndpoint) {
        Object shadow = Shadow.extract(usbConnection);
        if (!(shadow instanceof ShadowSimulatedUsbDeviceConnection)) {
            throw new IllegalStateException("List ShadowSimulatedUsbDeviceConnection and "
                    + "ShadowSimulatedUsbRequest in @Config(shadows = ...)");
        }
        connection = (ShadowSimulatedUsbDeviceConnection) shadow;
        if (connection.isClosed()) {
            return false;
        }
        endpoint = usbEndpoint;
        ReflectionHelpers.setField(realRequest, "mEndpoint", usbEndpoint);
        connection.register(this);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer target) {
        return queue(target, target.remaining());
    }

    @Implementation
    protected synchronized boolean queue(ByteBuffer target, int length) {
        if (connection == null || connection.isClosed() || buffer != null) {
            return false;
        }
        buffer = target;
        maximumLength = Math.min(length, target.remaining());
        cancelled = false;
        return true;
    }

    @Implementation
    protected synchronized boolean cancel() {
        if (buffer == null) {
            return false;
        }
        buffer = null;
        cancelled = true;
        return true;
    }

    @Implementation
    protected synchronized void close() {
        if (connection != null) {
            connection.unregister(this);
            connection = null;
        }
        buffer = null;
        cancelled = false;
    }

    UsbRequest realRequest() {
        return realRequest;
    }

    synchronized boolean isQueued() {
        return buffer != null;
    }

    /**
     * Only requests on an interrupt IN endpoint are ever completed by
     * ShadowSimulatedUsbDeviceConnection's requestWait, so a request queued on a bulk or OUT
     * endpoint stays queued here, unlike Android, where UsbRequest also carries bulk and OUT
     * transfers.
     */
    synchronized boolean isInterruptIn() {
        return endpoint != null
                && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                && endpoint.getDirection() == UsbConstants.USB_DIR_IN;
    }

    /** True once for a cancelled request, which then counts as completed. */
    synchronized boolean takeCancellation() {
        boolean result = cancelled;
        cancelled = false;
        return result;
    }

    /** Puts the event bytes at the buffer's position, advancing it, as a completed IN transfer. */
    synchronized void complete(byte[] data) {
        if (buffer != null) {
            buffer.put(data, 0, Math.min(data.length, maximumLength));
            buffer = null;
        }
    }
}
