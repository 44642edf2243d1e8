/*
 * Plain JUnit tests of MtpObjectTracker and PendingPhotoQueue. The tracker test seeds a baseline,
 * then checks which observed snapshots count as new and how handle reuse and forget change that.
 * It also checks that beginEvent refuses a handle already in progress until endEvent. The queue
 * test checks de-duplication by a key the caller supplies and first-in removal order.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** The tracker and queue rules the experimental MTP reader rests on. */
public class MtpReadRulesTest {
    /**
     * Only handle, name and modified time vary. The storage ID is always 1, so the queue's
     * storage:handle key differs only by handle here.
     */
    private static MtpObjectTracker.Snapshot snapshot(int handle, String name, long modifiedAt) {
        return new MtpObjectTracker.Snapshot(handle, 1, name, modifiedAt, 0L, 100L);
    }

    @Test
    public void trackerTellsNewObjectsFromBaselineAndRepeats() {
        MtpObjectTracker tracker = new MtpObjectTracker();
        tracker.replaceBaseline(List.of(snapshot(1, "IMG_0001.JPG", 1000L)));

        // The same handle and time with a name differing only in case and a trailing space still
        // matches the baseline entry.
        assertFalse(tracker.observe(snapshot(1, "img_0001.jpg ", 1000L)));
        assertTrue(tracker.observe(snapshot(2, "IMG_0002.JPG", 2000L)));
        // A snapshot that was already observed is not new the second time.
        assertFalse(tracker.observe(snapshot(2, "IMG_0002.JPG", 2000L)));
        // A handle reused by another photo is new again.
        assertTrue(tracker.observe(snapshot(1, "IMG_0009.JPG", 9000L)));

        // Forgetting a stale snapshot keeps the newer object; forgetting the current one lets the
        // next scan see it as new.
        tracker.forget(snapshot(1, "IMG_0001.JPG", 1000L));
        assertFalse(tracker.observe(snapshot(1, "IMG_0009.JPG", 9000L)));
        tracker.forget(snapshot(2, "IMG_0002.JPG", 2000L));
        assertTrue(tracker.observe(snapshot(2, "IMG_0002.JPG", 2000L)));

        // beginEvent returns false for handle 7 while an event for it is open; endEvent frees the
        // handle again.
        assertTrue(tracker.beginEvent(7));
        assertFalse(tracker.beginEvent(7));
        tracker.endEvent(7);
        assertTrue(tracker.beginEvent(7));
    }

    @Test
    public void queueKeepsOneEntryPerStorageAndHandleInArrivalOrder() {
        PendingPhotoQueue<MtpObjectTracker.Snapshot> queue =
                new PendingPhotoQueue<>(s -> s.storageId + ":" + s.handle);
        assertTrue(queue.offer(snapshot(3, "C.JPG", 3L)));
        assertTrue(queue.offer(snapshot(2, "B.JPG", 2L)));
        // Re-offering handle 3 is rejected by its key, so the queue stays C then B.
        assertFalse(queue.offer(snapshot(3, "C.JPG", 3L)));

        // current reads the head without removing it, so removeCurrent still returns 3 before 2.
        assertEquals(3, queue.current().handle);
        assertEquals(3, queue.removeCurrent().handle);
        assertEquals(2, queue.removeCurrent().handle);
        assertTrue(queue.isEmpty());
    }
}
