/*
 * Stand-in for plugging a camera into the phone's USB port: builds the UsbDevice a PTP camera
 * presents (one still-image interface, class 6/1/1, with bulk IN, bulk OUT and interrupt IN
 * endpoints), attaches it to Robolectric's UsbManager with permission granted, and remembers which
 * SimulatedPtpCamera answers for it. Needs ShadowSimulatedUsbDeviceConnection and
 * ShadowSimulatedUsbRequest in @Config(shadows = ...).
 */
package com.prilenix.phototransfer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SimulatedCameraUsb {
    public static final int BULK_IN_ADDRESS = 0x81;
    public static final int BULK_OUT_ADDRESS = 0x02;
    public static final int INTERRUPT_IN_ADDRESS = 0x83;

    private static final Map<String, SimulatedPtpCamera> CAMERAS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ADDRESS = new AtomicInteger(2);

    private SimulatedCameraUsb() {
    }

    /** Attaches camera with its own vendor id and its model as product name. */
    public static UsbDevice attach(Context context, SimulatedPtpCamera camera, int productId) {
        return attach(context, camera, camera.vendorId(), productId, camera.model());
    }

    /** Builds the camera's UsbDevice, attaches it with permission, and returns it. */
    public static UsbDevice attach(Context context, SimulatedPtpCamera camera,
            int vendorId, int productId, String productName) {
        UsbInterface still = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE,
                1, 1);
        still.setEndpoints(new Parcelable[] {
                new UsbEndpoint(BULK_IN_ADDRESS, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(BULK_OUT_ADDRESS, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(INTERRUPT_IN_ADDRESS, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8),
        });
        return plugIn(context, camera, vendorId, productId, productName, still);
    }

    /**
     * Attaches camera behind one vendor-specific interface (class 0xFF) with only a bulk IN/OUT
     * pair and no interrupt endpoint, the shape the app accepts for Sony PC Remote bodies only.
     * Without an interrupt endpoint the app finds new photos by polling.
     */
    public static UsbDevice attachBulkOnly(Context context, SimulatedPtpCamera camera, int productId) {
        UsbInterface vendor = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_VENDOR_SPEC,
                0, 0);
        vendor.setEndpoints(new Parcelable[] {
                new UsbEndpoint(BULK_IN_ADDRESS, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(BULK_OUT_ADDRESS, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
        });
        return plugIn(context, camera, camera.vendorId(), productId, camera.model(), vendor);
    }

    /** One configuration holding usbInterface, at the next bus address, attached with permission. */
    private static UsbDevice plugIn(Context context, SimulatedPtpCamera camera, int vendorId,
            int productId, String productName, UsbInterface usbInterface) {
        String name = String.format(Locale.US, "/dev/bus/usb/001/%03d",
                NEXT_ADDRESS.getAndIncrement());
        UsbConfiguration configuration = new UsbConfiguration(1, "PTP", 0xC0, 1);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        String serial = camera.serialNumber();
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0,
                camera.manufacturer(), productName, "1.00",
                new UsbConfiguration[] {configuration}, serial,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        CAMERAS.put(name, camera);
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Unplugs: the device leaves UsbManager and its open connections start failing. */
    public static void detach(Context context, UsbDevice device) {
        CAMERAS.remove(device.getDeviceName());
        shadowOf(usbManager(context)).removeUsbDevice(device);
    }

    /** The camera attached under a device name, or null. */
    public static SimulatedPtpCamera cameraFor(String deviceName) {
        return deviceName == null ? null : CAMERAS.get(deviceName);
    }

    static void clear() {
        CAMERAS.clear();
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
