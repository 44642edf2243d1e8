/*
 * The start: does the host's part and no more. Starts the receiver stand-in on 127.0.0.1, gives
 * the device a Wi-Fi network, plugs in the simulated camera (a Nikon D610, 04B0:0434) and
 * launches MainActivity as Android does for an attached camera, delivers the services it starts,
 * lets the main looper run for a bounded time, then prints the screen's texts and writes a
 * screenshot to target/start-screen.png. Run: mvn test -Dtest=AppStart
 * System properties: prilenix.start.token (pairing code, default 246810),
 * prilenix.start.seconds (how long the looper runs, default 15),
 * prilenix.start.photos (a folder whose files are the photos on the camera's card; without it the
 * card holds a few small plain JPEGs made here).
 */
package com.prilenix.phototransfer.stubs;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.prilenix.phototransfer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowSimulatedUsbDevice.class, ShadowSimulatedUsbDeviceConnection.class,
        ShadowSimulatedUsbRequest.class})
public class AppStart {
    @Test
    public void start() throws Exception {
        String token = System.getProperty("prilenix.start.token", "246810");
        long seconds = Long.getLong("prilenix.start.seconds", 15L);
        File inbox = new File("target/receiver-inbox");
        try (ReceiverStandIn receiver = new ReceiverStandIn("127.0.0.1", 18888, token, inbox, 2121)) {
            System.out.println("Receiver stand-in: http://127.0.0.1:18888, pairing code " + token
                    + ", folder " + inbox.getAbsolutePath());
            AndroidHostStandIn host = new AndroidHostStandIn(RuntimeEnvironment.getApplication());
            host.giveWifi();
            SimulatedPtpCamera camera = new SimulatedPtpCamera(SimulatedPtpCamera.NIKON, "Nikon",
                    "D610");
            String photos = System.getProperty("prilenix.start.photos");
            if (photos != null) {
                File[] files = new File(photos).listFiles(File::isFile);
                Arrays.sort(files);
                for (File file : files) {
                    camera.addPhotoFile(file);
                }
            } else {
                for (int i = 1; i <= 3; i++) {
                    camera.addJpeg(String.format("DSC_%04d.JPG", i));
                }
            }
            UsbDevice device = SimulatedCameraUsb.attach(RuntimeEnvironment.getApplication(),
                    camera, 0x0434);
            System.out.println("Camera stand-in: Nikon D610 (04B0:0434), "
                    + camera.handles().size() + " photos on the card");
            Intent launch = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, device);
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, launch).setup();
            Activity activity = controller.get();
            host.runUntil(() -> false, seconds * 1000L);
            System.out.println("---- screen ----");
            for (String text : AndroidHostStandIn.screenTexts(activity.getWindow().getDecorView())) {
                System.out.println(text);
            }
            File shot = new File("target/start-screen.png");
            AndroidHostStandIn.screenshot(activity, shot);
            System.out.println("---- screenshot: " + shot.getAbsolutePath());
            controller.pause().stop().destroy();
            host.destroyServices();
        }
    }
}
