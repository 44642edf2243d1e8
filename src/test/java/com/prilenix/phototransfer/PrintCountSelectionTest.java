/*
 * Drives MainActivity end to end under Robolectric. A SimulatedPtpCamera is attached as a USB
 * device and the activity is launched with the attach intent. Each photo the camera gains
 * afterwards lands in the upload outbox, and the test checks that its remote name carries the
 * print count selected at that moment. The same test also checks how the "more" button folds rows
 * 3 to 5 open and closed and what its label shows. Because the selection is read when a photo is
 * queued, each click has to happen before the matching addJpeg.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prilenix.phototransfer.stubs.AndroidHostStandIn;
import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbDeviceConnection;
import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbRequest;
import com.prilenix.phototransfer.stubs.SimulatedCameraUsb;
import com.prilenix.phototransfer.stubs.SimulatedPtpCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The two shadows route USB connection and request calls to the simulated camera, so no real USB
 * hardware is involved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSimulatedUsbDeviceConnection.class, ShadowSimulatedUsbRequest.class})
public class PrintCountSelectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHostStandIn host = new AndroidHostStandIn(app);

    @Test
    public void selectedCountGoesIntoQueuedNamesAndMoreUnfoldsTenToTwenty() throws Exception {
        SimulatedPtpCamera camera = new SimulatedPtpCamera(SimulatedPtpCamera.NIKON, "Nikon", "D610 print count");
        camera.addJpeg("DSC_0001.JPG");
        // The returned device is put into the launch intent below, in the same way the system
        // would deliver a plugged-in camera.
        UsbDevice device = SimulatedCameraUsb.attach(app, camera, 0x0434);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                        .putExtra(UsbManager.EXTRA_DEVICE, device)).setup();
        MainActivity activity = controller.get();
        TextView latest = activity.findViewById(R.id.latestPhotoText);
        // The photo that was on the camera before launch only has to show up as the latest photo;
        // the test does not check the outbox for it.
        assertTrue(host.runUntil(() -> latest.getText().toString().equals("DSC_0001.JPG"), 10_000));
        Button more = activity.findViewById(R.id.morePrintCountsButton);
        // In the collapsed state row 2 is visible, row 3 is hidden, and the button offers the
        // counts 10 to 20.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.printCountRow2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.printCountRow3).getVisibility());
        assertEquals("更多份数 10-20", more.getText().toString());

        countButton(activity, R.id.printCountRow1, 3).performClick();
        assertEquals(PrintCountButtonStyle.SELECTED_TEXT,
                countButton(activity, R.id.printCountRow1, 3).getCurrentTextColor());
        assertEquals(PrintCountButtonStyle.NORMAL_TEXT,
                countButton(activity, R.id.printCountRow1, 1).getCurrentTextColor());
        // The photo is added after 3 was selected, so its queued name must end in "_03.jpg",
        // whatever the case.
        camera.addJpeg("DSC_0002.JPG");
        assertTrue(host.runUntil(() -> queued(activity).size() == 1, 10_000));
        String withCount = queued(activity).get(0).remoteName();
        assertTrue(withCount, withCount.matches("(?i).*_03\\.jpg"));

        // Choosing 0 has to stop the suffix for the next photo. The loop only checks the DSC_0003
        // job, because the DSC_0002 job still carries 03.
        countButton(activity, R.id.printCountRow1, 0).performClick();
        camera.addJpeg("DSC_0003.JPG");
        assertTrue(host.runUntil(() -> queued(activity).size() == 2, 10_000));
        for (ReliableUploadOutbox.Job job : queued(activity)) {
            if (job.displayName().equals("DSC_0003.JPG")) {
                assertEquals(0, job.printCount());
                assertEquals(0, PrintCountTransferContract.parse(job.remoteName()));
                assertFalse(job.remoteName(), job.remoteName().matches("(?i).*_\\d\\d\\.jpg"));
            }
        }

        // Expanding shows rows 3, 4 and 5 together and changes the label to "collapse".
        more.performClick();
        for (int row : new int[] {R.id.printCountRow3, R.id.printCountRow4, R.id.printCountRow5}) {
            assertEquals(View.VISIBLE, activity.findViewById(row).getVisibility());
        }
        assertEquals("收起更多份数", more.getText().toString());
        countButton(activity, R.id.printCountRow4, 17).performClick();
        // Collapsing hides the chosen button, so the label repeats the choice (17), and the
        // preference keeps it.
        more.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.printCountRow4).getVisibility());
        assertEquals("更多份数（已选 17）", more.getText().toString());
        assertEquals(17, TransferPreferences.selectedPrintCount(activity));
        controller.pause().stop().destroy();
    }

    // Finds a button by its visible text. Every child of the row has to be a Button, otherwise the
    // cast fails.
    private static Button countButton(MainActivity activity, int rowId, int count) {
        ViewGroup row = activity.findViewById(rowId);
        for (int i = 0; i < row.getChildCount(); i++) {
            Button button = (Button) row.getChildAt(i);
            if (button.getText().toString().equals(String.valueOf(count))) {
                return button;
            }
        }
        throw new AssertionError("no button " + count);
    }

    // The outbox calls can throw checked exceptions; they are wrapped as AssertionError so that
    // queued can be called inside runUntil lambdas.
    private static List<ReliableUploadOutbox.Job> queued(MainActivity activity) {
        try {
            return ReliableUploadScheduler.openOutbox(activity).snapshot();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
