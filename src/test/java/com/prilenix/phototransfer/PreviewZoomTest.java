/*
 * A Robolectric test that writes a small JPEG, opens PreviewActivity on it and sizes the
 * PinchImageView to 400 by 300, then feeds it hand-built MotionEvents. A two-finger spread must
 * change the image matrix without finishing the activity, and a later one-finger tap must finish
 * it. ShadowLooper.idleMainLooper runs queued main-thread work so that anything the view posted
 * has run before isFinishing is read.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The preview zooms with two fingers and closes on a one-finger tap. */
@RunWith(RobolectricTestRunner.class)
public class PreviewZoomTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void pinchZoomsWithoutClosingAndTapCloses() throws Exception {
        File photo = temp.newFile("DSC_0001.JPG");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 64x48 bitmap compressed as JPEG gives the view a real image to show and
            // transform.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra(PreviewActivity.EXTRA_IMAGE_PATH, photo.getAbsolutePath())
                .putExtra(PreviewActivity.EXTRA_IMAGE_TITLE, photo.getName());
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        PinchImageView image = activity.findViewById(R.id.previewImage);
        // The view is given its size by hand, since the test never lays it out through a window
        // pass.
        image.layout(0, 0, 400, 300);
        // The matrix is copied because getImageMatrix can hand back the view's live object, which
        // the pinch would change along with it.
        Matrix before = new Matrix(image.getImageMatrix());

        long down = SystemClock.uptimeMillis();
        image.onTouchEvent(pinch(down, MotionEvent.ACTION_DOWN, 1, 180, 220));
        // (1 << 8) puts pointer index 1 in the action's pointer-index bits, marking the second
        // finger as the one going down.
        image.onTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, 180, 220));
        for (int step = 1; step <= 5; step++) {
            // Each step moves the fingers 40 px further apart, x1 down by 20 and x2 up by 20: from
            // a 40 px gap at the start to 240 px after five steps, a spread that zooms in.
            image.onTouchEvent(pinch(down + step * 20, MotionEvent.ACTION_MOVE, 2, 180 - step * 20, 220 + step * 20));
        }
        // The second finger lifts first, then the last one, both at the final spread positions.
        image.onTouchEvent(pinch(down + 140, MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, 80, 320));
        image.onTouchEvent(pinch(down + 160, MotionEvent.ACTION_UP, 1, 80, 320));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertNotEquals(before, image.getImageMatrix());

        // A new time base with 50 ms between down and up at the same point makes a tap rather than
        // a drag.
        long tap = SystemClock.uptimeMillis();
        image.onTouchEvent(pinch(tap, MotionEvent.ACTION_DOWN, 1, 200, 150));
        image.onTouchEvent(pinch(tap + 50, MotionEvent.ACTION_UP, 1, 200, 150));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /** A touch event with one finger at (x1, 150) and, for two pointers, a second at (x2, 150). */
    private static MotionEvent pinch(long time, int action, int pointers, float x1, float x2) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x1 : x2;
            coords[i].y = 150;
        }
        // Down time equals each event's own time. Meta state, button state, device, edge flags,
        // source and flags are all zero, with x and y precision 1.
        return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
