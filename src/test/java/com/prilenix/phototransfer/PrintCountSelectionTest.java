package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prilenix.phototransfer.stubs.AndroidHostStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrintCountSelectionTest {
    private final AndroidHostStandIn host = new AndroidHostStandIn(RuntimeEnvironment.getApplication());

    @Test
    public void selectedCountGoesIntoQueuedNamesAndMoreUnfoldsTenToTwenty() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        Button more = activity.findViewById(R.id.morePrintCountsButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.printCountRow2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.printCountRow3).getVisibility());
        assertEquals("更多份数 10-20", more.getText().toString());

        countButton(activity, R.id.printCountRow1, 3).performClick();
        assertEquals(PrintCountButtonStyle.SELECTED_TEXT,
                countButton(activity, R.id.printCountRow1, 3).getCurrentTextColor());
        assertEquals(PrintCountButtonStyle.NORMAL_TEXT,
                countButton(activity, R.id.printCountRow1, 1).getCurrentTextColor());
        activity.handOnPhoto(jpeg(activity, "DSC_0001.JPG"), true);
        assertTrue(host.runUntil(() -> queued(activity).size() == 1, 10_000));
        String withCount = queued(activity).get(0).remoteName();
        assertTrue(withCount, withCount.matches("(?i).*_03\\.jpg"));

        countButton(activity, R.id.printCountRow1, 0).performClick();
        activity.handOnPhoto(jpeg(activity, "DSC_0002.JPG"), true);
        assertTrue(host.runUntil(() -> queued(activity).size() == 2, 10_000));
        for (ReliableUploadOutbox.Job job : queued(activity)) {
            if (job.displayName().equals("DSC_0002.JPG")) {
                assertEquals(0, job.printCount());
                assertEquals(0, PrintCountTransferContract.parse(job.remoteName()));
                assertFalse(job.remoteName(), job.remoteName().matches("(?i).*_\\d\\d\\.jpg"));
            }
        }

        more.performClick();
        for (int row : new int[] {R.id.printCountRow3, R.id.printCountRow4, R.id.printCountRow5}) {
            assertEquals(View.VISIBLE, activity.findViewById(row).getVisibility());
        }
        assertEquals("收起更多份数", more.getText().toString());
        countButton(activity, R.id.printCountRow4, 17).performClick();
        more.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.printCountRow4).getVisibility());
        assertEquals("更多份数（已选 17）", more.getText().toString());
        assertEquals(17, TransferPreferences.selectedPrintCount(activity));
    }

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

    private static File jpeg(MainActivity activity, String name) throws Exception {
        File file = new File(activity.photoFolder(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static List<ReliableUploadOutbox.Job> queued(MainActivity activity) {
        try {
            return ReliableUploadScheduler.openOutbox(activity).snapshot();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
