/*
 * Robolectric tests that start MainActivity from a simulated USB attach of a PTP camera and wait
 * until its first JPEG shows as the latest photo. They then drive the field-diagnostics dialog or
 * the clear-cache button. Every test starts from the activity, camera and latest-photo view that
 * plugInCameraAndStart leaves behind, and close destroys the activity afterward. Each asynchronous
 * result is awaited by passing host.runUntil a condition and a time limit in milliseconds and
 * asserting its boolean result. Pending uploads are read from the outbox that
 * ReliableUploadScheduler.openOutbox returns.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Button;
import android.widget.TextView;

import com.prilenix.phototransfer.camera.CameraDriverFactory;
import com.prilenix.phototransfer.stubs.AndroidHostStandIn;
import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbDeviceConnection;
import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbRequest;
import com.prilenix.phototransfer.stubs.SimulatedCameraUsb;
import com.prilenix.phototransfer.stubs.SimulatedPtpCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSimulatedUsbDeviceConnection.class, ShadowSimulatedUsbRequest.class})
public class FieldDiagnosticsAndCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHostStandIn host = new AndroidHostStandIn(app);
    @Rule
    public final TestName testName = new TestName();
    private SimulatedPtpCamera camera;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TextView latest;

    @Before
    public void plugInCameraAndStart() {
        // Its own serial per test, so the process-wide reconnect registry sees a new camera.
        camera = new SimulatedPtpCamera(SimulatedPtpCamera.NIKON, "Nikon", testName.getMethodName());
        camera.addJpeg("DSC_0001.JPG");
        // The device is attached before the activity is built, so the ACTION_USB_DEVICE_ATTACHED
        // intent below can carry it as EXTRA_DEVICE.
        UsbDevice device = SimulatedCameraUsb.attach(app, camera, 0x0434);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                        .putExtra(UsbManager.EXTRA_DEVICE, device)).setup();
        activity = controller.get();
        latest = activity.findViewById(R.id.latestPhotoText);
        // Setup succeeds only once the first card photo has been imported and named in the
        // latest-photo view.
        assertTrue(host.runUntil(() -> latest.getText().toString().equals("DSC_0001.JPG"), 10_000));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void dialogShowsTheCameraGuideCyclesTheChecklistAndCopiesASanitizedReport() {
        TextView log = activity.findViewById(R.id.logText);
        // Before any report is built, the log shows the device-identifier line as not yet
        // generated. A line holding a token value is then appended so the copied report can be
        // checked for leaking it.
        assertTrue(log.getText().toString().contains("本机识别码：未生成"));
        activity.appendLog("配对码 token=246810");

        activity.findViewById(R.id.moreActionsButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's guide text must equal what CameraFieldGuide.forCamera returns for the same
        // vendor and product IDs and driver kind.
        assertEquals(CameraFieldGuide.forCamera(0x04B0, 0x0434, CameraDriverFactory.Kind.NIKON),
                text(dialog, R.id.fieldCameraGuideText));
        assertTrue(text(dialog, R.id.fieldUsbDetailsText).startsWith("04B0:0434 尼康 D610"));
        // The runtime text fills in after the dialog opens, so it is polled until it contains
        // LISTENING.
        assertTrue(host.runUntil(() -> text(dialog, R.id.fieldRuntimeText).contains("LISTENING"), 5_000));

        Button shutter = dialog.findViewById(R.id.fieldShutterCheckButton);
        // Each click moves the shutter item through untested, pass and fail, then back to
        // untested. The untested color is captured first so the third click can be checked against
        // it.
        int untested = shutter.getCurrentTextColor();
        assertEquals("实体快门 · 未测", shutter.getText().toString());
        shutter.performClick();
        assertEquals("实体快门 · 通过", shutter.getText().toString());
        assertEquals(activity.getColor(R.color.field_pass), shutter.getCurrentTextColor());
        shutter.performClick();
        assertEquals("实体快门 · 失败", shutter.getText().toString());
        assertEquals(activity.getColor(R.color.field_fail), shutter.getCurrentTextColor());
        shutter.performClick();
        assertEquals(untested, shutter.getCurrentTextColor());
        // Only the upload item is left at pass, and the shutter is back to untested after three
        // clicks, which is what the report line below expects.
        dialog.findViewById(R.id.fieldUploadCheckButton).performClick();

        dialog.findViewById(R.id.fieldCopyReportButton).performClick();
        String report = app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The report is read back from the system clipboard. It must carry the checklist, the
        // connect log line and the camera's USB mode, and must omit the identity line, IMEI and
        // the token value.
        assertTrue(report, report.contains("实体快门=未测\n单拍到达=未测\n连拍排队=未测\n断线重连=未测\n电脑上传=通过"));
        assertTrue(report, report.contains("正在连接相机 尼康 D610"));
        assertTrue(report, report.contains("尼康 D610\nUSB：相机默认 PTP/MTP"));
        assertFalse(report, report.contains("本机识别码") || report.contains("IMEI")
                || report.contains("246810"));

        // Reset returns the checklist items to untested, checked here on the upload button.
        dialog.findViewById(R.id.fieldResetButton).performClick();
        assertEquals("电脑上传 · 未测",
                ((Button) dialog.findViewById(R.id.fieldUploadCheckButton)).getText().toString());
        dialog.findViewById(R.id.fieldCloseButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void clearingTheCacheEmptiesThePhotoFolderKeepsTheOutboxAndTheCameraComesBack()
            throws Exception {
        camera.addJpeg("DSC_0002.JPG");
        // The second photo is a new shot, so it is imported and also queued. That gives one
        // pending upload and two files in the folder, the setup photo plus this one.
        assertTrue(host.runUntil(() -> pendingUploads() == 1
                && latest.getText().toString().equals("DSC_0002.JPG"), 10_000));
        File folder = activity.photoFolder();
        assertEquals(2, folder.listFiles().length);

        // Clearing must report the number of files it removed (2 here) and empty the folder, while
        // the outbox keeps its one pending job.
        activity.findViewById(R.id.clearCacheButton).performClick();
        TextView status = activity.findViewById(R.id.statusText);
        assertTrue(host.runUntil(() -> status.getText().toString().startsWith("已清除照片缓存"), 10_000));
        assertEquals("已清除照片缓存：2 个文件", status.getText().toString());
        assertEquals(0, folder.listFiles().length);
        assertEquals(1, pendingUploads());

        // The camera is connected again: a new photo arrives, and only that one.
        camera.addJpeg("DSC_0003.JPG");
        assertTrue(host.runUntil(() -> latest.getText().toString().equals("DSC_0003.JPG"), 15_000));
        // After the reconnect only the new photo is imported, and the two cleared files are not
        // fetched again.
        assertEquals(1, folder.listFiles().length);
        // The session was closed before the clear and a new one opened after it.
        String log = ((TextView) activity.findViewById(R.id.logText)).getText().toString();
        // The order of the log lines proves the sequence: the disconnect line comes before the
        // clear line, and the last connect line comes after it.
        int disconnected = log.indexOf("相机已断开");
        int cleared = log.indexOf("已清除照片缓存");
        assertTrue(log, disconnected >= 0 && disconnected < cleared
                && log.lastIndexOf("正在连接相机") > cleared);
    }

    // Opening the outbox can throw a checked exception. It is rethrown as AssertionError so the
    // helper can be called inside runUntil lambdas.
    private int pendingUploads() {
        try {
            return ReliableUploadScheduler.openOutbox(activity).pendingCount();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
