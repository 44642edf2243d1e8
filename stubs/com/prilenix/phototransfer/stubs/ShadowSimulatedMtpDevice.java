/*
 * Stand-in for android.mtp.MtpDevice, whose MTP stack is native and missing from Robolectric: a
 * shadow that speaks PTP to the SimulatedPtpCamera over the UsbDeviceConnection it is opened on
 * (bulk transfers carried by ShadowSimulatedUsbDeviceConnection), and takes events from the
 * camera's interrupt queue. open fails, and closes the connection, when the camera refuses MTP.
 * Only what the app calls is here: open, close, getStorageIds, getObjectHandles, getObjectInfo,
 * importFile(handle, path) and readEvent. List it with ShadowSimulatedUsbDeviceConnection and
 * ShadowSimulatedUsbRequest in @Config(shadows = ...).
 */
package com.prilenix.phototransfer.stubs;

import static com.prilenix.phototransfer.stubs.SimulatedPtpCamera.putU16;
import static com.prilenix.phototransfer.stubs.SimulatedPtpCamera.putU32;
import static com.prilenix.phototransfer.stubs.SimulatedPtpCamera.u16;
import static com.prilenix.phototransfer.stubs.SimulatedPtpCamera.u32;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.mtp.MtpDevice;
import android.mtp.MtpEvent;
import android.mtp.MtpObjectInfo;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

@Implements(MtpDevice.class)
public class ShadowSimulatedMtpDevice {
    private static final int TIMEOUT_MS = 5_000;
    /** How long one wait for an event lasts before cancellation and closing are checked again. */
    private static final long EVENT_WAIT_SLICE_MS = 20;

    @RealObject
    private MtpDevice realDevice;
    private volatile UsbDeviceConnection connection;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private int transactionId;

    @Implementation
    protected synchronized boolean open(UsbDeviceConnection usbConnection) {
        UsbDevice device = ReflectionHelpers.getField(realDevice, "mDevice");
        SimulatedPtpCamera camera = SimulatedCameraUsb.cameraFor(device.getDeviceName());
        boolean opened = false;
        if (camera != null && !camera.refusesMtp() && findBulkEndpoints(device)) {
            connection = usbConnection;
            transactionId = 0;
            camera.beginMtpSession();
            opened = transact(0x1002, 1) != null; // OpenSession, session 1
        }
        if (!opened) {
            // As MtpDevice does: a failed open closes the connection it was given.
            connection = null;
            usbConnection.close();
        }
        return opened;
    }

    @Implementation
    protected synchronized void close() {
        if (connection == null) {
            return;
        }
        transact(0x1003); // CloseSession
        connection.close();
        connection = null;
    }

    @Implementation
    protected synchronized int[] getStorageIds() {
        return uint32Array(transact(0x1004));
    }

    @Implementation
    protected synchronized int[] getObjectHandles(int storageId, int format, int objectHandle) {
        return uint32Array(transact(0x1007, storageId, format, objectHandle));
    }

    @Implementation
    protected synchronized MtpObjectInfo getObjectInfo(int objectHandle) {
        byte[] data = transact(0x1008, objectHandle);
        if (data == null || data.length < 53) {
            return null;
        }
        int[] offset = {52};
        String name = string(data, offset);
        String captured = string(data, offset);
        String modified = string(data, offset);
        // Only these fields are filled; thumbnail format, size and pixel dimensions, image bit
        // depth, association type and description, and keywords keep the builder's defaults,
        // whereas Android's MtpDevice fills them from the camera's ObjectInfo dataset.
        return new MtpObjectInfo.Builder()
                .setObjectHandle(objectHandle)
                .setStorageId(u32(data, 0))
                .setFormat(u16(data, 4))
                .setProtectionStatus(u16(data, 6))
                .setCompressedSize(Integer.toUnsignedLong(u32(data, 8)))
                .setImagePixWidth(Integer.toUnsignedLong(u32(data, 26)))
                .setImagePixHeight(Integer.toUnsignedLong(u32(data, 30)))
                .setParent(u32(data, 38))
                .setSequenceNumber(Integer.toUnsignedLong(u32(data, 48)))
                .setName(name)
                .setDateCreated(date(captured))
                .setDateModified(date(modified))
                .build();
    }

    @Implementation
    protected synchronized boolean importFile(int objectHandle, String destPath) {
        byte[] data = transact(0x1009, objectHandle);
        if (data == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(destPath)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Blocks until the camera sends an event. Throws OperationCanceledException once signal is
     * cancelled, and IOException when the device is closed or unplugged.
     */
    @Implementation
    protected MtpEvent readEvent(CancellationSignal signal) throws IOException {
        while (true) {
            if (signal != null) {
                signal.throwIfCanceled();
            }
            UsbDeviceConnection current = connection;
            SimulatedPtpCamera camera = current == null ? null
                    : ((ShadowSimulatedUsbDeviceConnection) Shadow.extract(current)).camera();
            if (camera == null) {
                throw new IOException("MTP device closed");
            }
            byte[] event;
            try {
                event = camera.takeEvent(EVENT_WAIT_SLICE_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new OperationCanceledException();
            }
            if (event != null && event.length >= 12) {
                // Parameters the container leaves out read as 0.
                event = Arrays.copyOf(event, Math.max(event.length, 24));
                MtpEvent result = ReflectionHelpers.callConstructor(MtpEvent.class);
                ReflectionHelpers.setField(result, "mEventCode", u16(event, 6));
                ReflectionHelpers.setField(result, "mParameter1", u32(event, 12));
                ReflectionHelpers.setField(result, "mParameter2", u32(event, 16));
                ReflectionHelpers.setField(result, "mParameter3", u32(event, 20));
                return result;
            }
        }
    }

    private boolean findBulkEndpoints(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        bulkIn = endpoint;
                    } else {
                        bulkOut = endpoint;
                    }
                }
            }
        }
        return bulkIn != null && bulkOut != null;
    }

    /**
     * One PTP transaction: the command, an optional data container, then the response. Returns
     * the data payload (empty without data), or null on a failed transfer or a response other
     * than OK (SessionAlreadyOpen counts as OK).
     */
    private byte[] transact(int operation, int... parameters) {
        if (connection == null) {
            return null;
        }
        byte[] command = new byte[12 + 4 * parameters.length];
        putU32(command, 0, command.length);
        putU16(command, 4, 1);
        putU16(command, 6, operation);
        putU32(command, 8, transactionId++);
        for (int i = 0; i < parameters.length; i++) {
            putU32(command, 12 + 4 * i, parameters[i]);
        }
        if (connection.bulkTransfer(bulkOut, command, command.length, TIMEOUT_MS)
                != command.length) {
            return null;
        }
        byte[] container = readContainer();
        byte[] data = new byte[0];
        if (container != null && u16(container, 4) == 2) {
            data = Arrays.copyOfRange(container, 12, container.length);
            container = readContainer();
        }
        if (container == null || u16(container, 4) != 3) {
            return null;
        }
        int response = u16(container, 6);
        return response == 0x2001 || response == 0x201E ? data : null;
    }

    private byte[] readContainer() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int expected = -1;
        while (expected < 0 || bytes.size() < expected) {
            int read = connection.bulkTransfer(bulkIn, buffer, buffer.length, TIMEOUT_MS);
            if (read <= 0) {
                return null;
            }
            bytes.write(buffer, 0, read);
            if (expected < 0 && bytes.size() >= 12) {
                expected = u32(bytes.toByteArray(), 0);
            }
        }
        return bytes.toByteArray();
    }

    private static int[] uint32Array(byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }
        int[] values = new int[Math.min(u32(data, 0), (data.length - 4) / 4)];
        for (int i = 0; i < values.length; i++) {
            values[i] = u32(data, 4 + 4 * i);
        }
        return values;
    }

    /** A PTP string: count byte (characters plus terminator), UTF-16LE. */
    private static String string(byte[] data, int[] offset) {
        if (offset[0] >= data.length) {
            return "";
        }
        int count = data[offset[0]++] & 0xff;
        int length = Math.max(0, Math.min(count * 2, data.length - offset[0]));
        String text = new String(data, offset[0], Math.max(0, length - 2),
                StandardCharsets.UTF_16LE);
        offset[0] += length;
        return text;
    }

    private static long date(String value) {
        if (value.length() < 15) {
            return 0L;
        }
        try {
            return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)
                    .parse(value.substring(0, 15)).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }
}
