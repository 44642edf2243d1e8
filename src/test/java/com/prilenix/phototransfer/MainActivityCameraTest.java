package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilenix.phototransfer.camera.CameraStatusFormatter;
import com.prilenix.phototransfer.stubs.AndroidHostStandIn;
import com.prilenix.phototransfer.stubs.ReceiverStandIn;
import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbDevice;
import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbDeviceConnection;
import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbRequest;
import com.prilenix.phototransfer.stubs.SimulatedCameraUsb;
import com.prilenix.phototransfer.stubs.SimulatedPtpCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * A user's camera sessions through MainActivity and the real import chain, against the simulated
 * camera. Each test's camera has its own model name: the reconnect registry is process-wide and
 * keeps a camera's baseline for two minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSimulatedUsbDevice.class, ShadowSimulatedUsbDeviceConnection.class,
        ShadowSimulatedUsbRequest.class})
public class MainActivityCameraTest {
    private static final String NIKON_LISTENING = "尼康 D610 · PTP 已连接 · 自动检测新照片";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHostStandIn host = new AndroidHostStandIn(app);
    private ActivityController<MainActivity> controller;

    @After
    public void leaveApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.destroyServices();
    }

    @Test
    public void eachListedCameraShowsItsNewestAndImportsQueuesAndUploadsNewPhotos() throws Exception {
        // Sony in PC Remote lists only what waits in its memory, here the one photo shot last.
        Object[][] cameras = {
                {SimulatedPtpCamera.NIKON, 0x0434, "DSC_", 3, "尼康 D610", NIKON_LISTENING},
                {SimulatedPtpCamera.CANON, 0x330B, "IMG_", 3, "佳能 EOS R6 Mark II",
                        "佳能 EOS R6 Mark II · EOS 实体快门模式已连接 · 自动检测新照片"},
                {SimulatedPtpCamera.SONY, 0x0C34, "DSC0", 1, "索尼 A7M3",
                        "索尼 A7M3 · PC Remote 已连接 · 自动接收新照片"}};
        int httpPort = freePort();
        int ftpPort = freePort();
        TransferPreferences.prefs(app).edit()
                .putInt(TransferPreferences.KEY_SELECTED_PRINT_COUNT, 2)
                .putInt(TransferPreferences.KEY_FTP_PORT, ftpPort).commit();
        List<String> taken = new ArrayList<>();
        for (Object[] row : cameras) {
            int vendor = (Integer) row[0];
            String prefix = (String) row[2];
            int onCard = (Integer) row[3];
            SimulatedPtpCamera camera = new SimulatedPtpCamera(vendor, "Maker", "Each " + prefix);
            for (int i = 1; i <= onCard; i++) {
                camera.addJpeg(prefix + i + ".JPG");
            }
            MainActivity activity = launch(attachIntent(vendor == SimulatedPtpCamera.SONY
                    ? SimulatedCameraUsb.attachBulkOnly(app, camera, (Integer) row[1])
                    : SimulatedCameraUsb.attach(app, camera, (Integer) row[1])));
            awaitText(R.id.latestPhotoText, prefix + onCard + ".JPG", 5_000);
            assertEquals(row[5], text(R.id.cameraStatusText));
            assertEquals(row[4], text(R.id.cameraShortStatusText));
            assertEquals(List.of(prefix + onCard + ".JPG"), photos(activity, prefix));

            for (int i = onCard + 1; i <= onCard + 2; i++) {
                camera.addJpeg(prefix + i + ".JPG");
                awaitText(R.id.latestPhotoText, prefix + i + ".JPG", 8_000);
                taken.add(prefix + i + ".JPG");
            }
            assertEquals(3, photos(activity, prefix).size());
            controller.pause().stop().destroy();
            controller = null;
        }

        List<String> queued = new ArrayList<>();
        for (ReliableUploadOutbox.Job job : ReliableUploadScheduler.openOutbox(app).snapshot()) {
            assertEquals(2, job.printCount());
            queued.add(job.displayName());
        }
        assertEquals(new TreeSet<>(taken), new TreeSet<>(queued));
        assertEquals(taken.size(), queued.size());

        File inbox = temp.newFolder("inbox");
        try (ReceiverStandIn receiver = new ReceiverStandIn("127.0.0.1", httpPort, "2468", inbox, ftpPort)) {
            TransferPreferences.prefs(app).edit()
                    .putString(TransferPreferences.KEY_SERVER_URL, "http://127.0.0.1:" + httpPort)
                    .putString(TransferPreferences.KEY_TOKEN, "2468").commit();
            host.giveWifi();
            MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
            activity.findViewById(R.id.startMainButton).performClick();
            host.runUntil(() -> inbox.list().length >= taken.size(), 15_000);
        }
        List<String> received = new ArrayList<>();
        for (String name : inbox.list()) {
            // code_timestamp_stem_02.jpg: the print count rides in the name.
            assertTrue(name, name.endsWith("_02.jpg"));
            received.add(name.replaceAll("^[^_]+_\\d+_(.+)_02\\.jpg$", "$1.JPG"));
        }
        assertEquals(new TreeSet<>(taken), new TreeSet<>(received));
    }

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static Intent attachIntent(UsbDevice device) {
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private void awaitText(int id, String expected, long timeoutMs) {
        host.runUntil(() -> text(id).equals(expected), timeoutMs);
        assertEquals(text(R.id.logText), expected, text(id));
    }

    /** Photo files imported so far whose names start with prefix, sorted. */
    private static List<String> photos(MainActivity activity, String prefix) {
        String[] names = activity.photoFolder().list((dir, name) -> name.startsWith(prefix));
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
