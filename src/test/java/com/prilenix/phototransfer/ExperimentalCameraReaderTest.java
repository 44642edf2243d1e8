/*
 * Runs MainActivity under Robolectric, with USB and MTP classes shadowed and backed by
 * SimulatedPtpCamera, for cameras outside the direct PTP list. Each test attaches a simulated
 * camera through an attach intent. It then polls the activity's log and status views with
 * host.runUntil until an expected line appears or WAIT_MS passes. The shared readLatestThenWatch
 * covers the main flow: photos already on the card are recorded but not imported, read latest
 * imports the newest, and photos added while watching are imported once, oldest first, and queued
 * for upload. Other tests cover unplugging, leaving the app, falling back from MTP to a PTP
 * session, retrying a failed import and a camera without storage.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.prilenix.phototransfer.camera.CameraStatusFormatter;
import com.prilenix.phototransfer.stubs.AndroidHostStandIn;
import com.prilenix.phototransfer.stubs.ShadowSimulatedMtpDevice;
import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbDevice;
import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbDeviceConnection;
import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbRequest;
import com.prilenix.phototransfer.stubs.SimulatedCameraUsb;
import com.prilenix.phototransfer.stubs.SimulatedPtpCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Unlisted cameras read over MTP, or over a plain PTP session when MTP fails, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSimulatedUsbDevice.class, ShadowSimulatedUsbDeviceConnection.class,
        ShadowSimulatedUsbRequest.class, ShadowSimulatedMtpDevice.class})
public class ExperimentalCameraReaderTest {
    // Upper bound for each wait; runUntil returns false if the condition is still unmet after it,
    // which fails the assertTrue around the call.
    private static final long WAIT_MS = 10_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHostStandIn host = new AndroidHostStandIn(app);
    private ActivityController<MainActivity> controller;
    // The device from the last launch, kept so that a test can later detach that same device.
    private UsbDevice attached;

    // Tests that destroy the activity themselves set controller to null, so it is not destroyed a
    // second time here.
    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void fujifilmXT50OverMtpEventsUntilUnplugged() throws Exception {
        readLatestThenWatch(new SimulatedPtpCamera(0x04CB, "FUJIFILM", "X-T50"), 0x04CB, 0x0306);

        // Removes the device from the simulated USB host, then sends the detach broadcast; the
        // test passes once the log shows the disconnect line and the short status shows the label
        // that shortLabel gives for false with zero IDs.
        SimulatedCameraUsb.detach(app, attached);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, attached));
        assertTrue(host.runUntil(() -> log().contains("相机已断开")
                && CameraDashboardStatus.shortLabel(false, 0, 0)
                .equals(text(R.id.cameraShortStatusText)), WAIT_MS));
    }

    @Test
    public void unlistedCameraOverPolledMtpUntilLeavingTheApp() throws Exception {
        SimulatedPtpCamera camera = new SimulatedPtpCamera(0x1234, "Generic", "Camera");
        readLatestThenWatch(camera, 0x1234, 0x5678);

        // Destroying the activity must close the camera session, which the simulated camera
        // reports through isSessionOpen.
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(host.runUntil(() -> !camera.isSessionOpen(), WAIT_MS));
    }

    @Test
    public void mtpRefusedFallsBackToPtpSession() throws Exception {
        SimulatedPtpCamera camera = new SimulatedPtpCamera(0x04CB, "FUJIFILM", "X-T50");
        // With MTP refused, the same read and watch flow must still pass over a PTP session, and
        // the log must name the fallback.
        camera.setRefuseMtp(true);
        readLatestThenWatch(camera, 0x04CB, 0x0306);
        assertTrue(log().contains("MTP 打开失败，改用 PTP 会话"));
    }

    @Test
    public void failedImportIsRetriedByTheNextScan() throws Exception {
        SimulatedPtpCamera camera = new SimulatedPtpCamera(0x1234, "Generic", "Camera");
        MainActivity activity = launch(camera, 0x1234, 0x5678);
        // Waiting for the zero-photo baseline ensures the card was recorded before the photo is
        // added, so IMG_0001 counts as new.
        assertTrue(host.runUntil(() -> log().contains("已记录相机中已有的 0 张照片"), WAIT_MS));
        // Makes operation 0x1009, GetObject in PtpTransportException.operationName, answer device
        // busy until clearFailures, so the first import attempt fails.
        camera.failOperation(0x1009, SimulatedPtpCamera.RESPONSE_DEVICE_BUSY);
        int handle = camera.addJpeg("IMG_0001.JPG");
        assertTrue(host.runUntil(() -> log().contains("导入照片失败：IMG_0001.JPG"), WAIT_MS));
        camera.clearFailures();
        // Once the failure is cleared, a later scan must import and queue the photo with no action
        // from the test; the folder then holds only that file and matches the camera's bytes.
        assertTrue(host.runUntil(() -> log().contains("已加入上传队列：IMG_0001.JPG"), WAIT_MS));
        assertArrayEquals(camera.photoBytes(handle), Files.readAllBytes(
                new File(activity.photoFolder(), "IMG_0001.JPG").toPath()));
        assertEquals(1, activity.photoFolder().list().length);
    }

    @Test
    public void sonyVendorCameraWithoutStorageIsNotConnected() throws Exception {
        // A camera with vendor ID 0x054C and an unlisted product ID that reports no storage must
        // not count as connected: the log shows MtpStorageReadPolicy's message and the short
        // status uses the label for false.
        SimulatedPtpCamera camera = new SimulatedPtpCamera(0x054C, "Sony", "ILCE");
        camera.setNoStorage(true);
        camera.addJpeg("DSC00001.JPG");
        MainActivity activity = launch(camera, 0x054C, 0x0999);
        String message = MtpStorageReadPolicy.storageFailureMessage(0x054C);
        assertTrue(host.runUntil(() -> log().contains(message), WAIT_MS));
        assertEquals(CameraStatusFormatter.experimentalMtp(0x054C, 0x0999), text(R.id.cameraStatusText));
        assertEquals(CameraDashboardStatus.shortLabel(false, 0x054C, 0x0999),
                text(R.id.cameraShortStatusText));

        // Read latest asks again; within the interval the message is not logged twice.
        activity.findViewById(R.id.scanLatestButton).performClick();
        // The condition is never true, so this waits the full 500 ms; the result is ignored.
        host.runUntil(() -> false, 500);
        // Equal first and last positions mean the storage message was logged exactly once.
        assertEquals(log().indexOf(message), log().lastIndexOf(message));
        assertEquals(0, activity.photoFolder().list().length);
    }

    /**
     * Two photos are on the card; read latest imports the newer one, and two photos taken with
     * auto watch on are imported oldest first, once each, and queued for upload.
     */
    private void readLatestThenWatch(SimulatedPtpCamera camera, int vendorId, int productId)
            throws Exception {
        // Two photos are on the card before launch; IMG_0002 is added last and is the one read
        // latest is expected to import.
        camera.addJpeg("IMG_0001.JPG");
        int newest = camera.addJpeg("IMG_0002.JPG");
        MainActivity activity = launch(camera, vendorId, productId);
        // The app records both existing photos as a baseline instead of importing them.
        assertTrue(host.runUntil(() -> log().contains("已记录相机中已有的 2 张照片"), WAIT_MS));
        assertEquals(CameraStatusFormatter.experimentalMtp(vendorId, productId),
                text(R.id.cameraStatusText));
        assertEquals(CameraDashboardStatus.shortLabel(true, vendorId, productId),
                text(R.id.cameraShortStatusText));

        // Pressing read latest must show and import IMG_0002, and the file saved to the photo
        // folder must match the camera's bytes.
        activity.findViewById(R.id.scanLatestButton).performClick();
        assertTrue(host.runUntil(() -> "IMG_0002.JPG".equals(text(R.id.latestPhotoText)), WAIT_MS));
        assertArrayEquals(camera.photoBytes(newest), Files.readAllBytes(
                new File(activity.photoFolder(), "IMG_0002.JPG").toPath()));

        // Both photos are added while watching; the condition waits until the later one is shown
        // and queued for upload.
        camera.addJpeg("IMG_0003.JPG");
        camera.addJpeg("IMG_0004.JPG");
        assertTrue(host.runUntil(() -> "IMG_0004.JPG".equals(text(R.id.latestPhotoText))
                && log().contains("已加入上传队列：IMG_0004.JPG"), WAIT_MS));
        // One more poll interval: nothing is imported again.
        host.runUntil(() -> false, 3_500);
        // In the log, IMG_0003 must be imported before IMG_0004, in the order the photos were
        // added.
        String log = log();
        assertTrue(log.indexOf("已导入照片：IMG_0003.JPG") < log.indexOf("已导入照片：IMG_0004.JPG"));
        List<String> names = new ArrayList<>();
        // The upload outbox must hold each imported photo once, in import order, and IMG_0001 must
        // never appear in the log.
        for (ReliableUploadOutbox.Job job : ReliableUploadScheduler.openOutbox(app).snapshot()) {
            names.add(job.displayName());
        }
        assertEquals(List.of("IMG_0002.JPG", "IMG_0003.JPG", "IMG_0004.JPG"), names);
        assertEquals(3, activity.photoFolder().list().length);
        assertFalse(log.contains("IMG_0001.JPG"));
    }

    // Attaches the simulated camera, then builds MainActivity through setup() with an
    // ACTION_USB_DEVICE_ATTACHED intent naming that device.
    private MainActivity launch(SimulatedPtpCamera camera, int vendorId, int productId) {
        attached = SimulatedCameraUsb.attach(app, camera, vendorId, productId, camera.model());
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, attached);
        controller = Robolectric.buildActivity(MainActivity.class, attach).setup();
        return controller.get();
    }

    // Reads the current text of a TextView in the running activity; log() uses it for the log
    // view, which the tests search with contains.
    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private String log() {
        return text(R.id.logText);
    }
}
