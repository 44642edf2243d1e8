/*
 * Stand-in for the native part of android.hardware.usb.UsbDevice: Android derives a device's id
 * from its name /dev/bus/usb/BBB/DDD as BBB * 1000 + DDD, natively, which Robolectric leaves at
 * 0 for every device. This shadow computes it the same way, so devices attached by
 * SimulatedCameraUsb have distinct ids and a replugged camera gets a new one. List it in
 * @Config(shadows = ...) with the other simulated USB shadows.
 */
package com.prilenix.phototransfer.stubs;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class ShadowSimulatedUsbDevice {
    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name == null ? new String[0] : name.split("/");
        try {
            return Integer.parseInt(parts[parts.length - 2]) * 1000
                    + Integer.parseInt(parts[parts.length - 1]);
        } catch (RuntimeException notAUsbBusName) {
            return -1;
        }
    }
}
