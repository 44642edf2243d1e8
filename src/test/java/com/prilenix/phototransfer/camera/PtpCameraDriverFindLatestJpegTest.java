/*
 * Exercises findLatestJpeg through a fake driver whose only working call is readObjectInfo, and
 * that call logs each handle it is asked for. The cases show that handles are read from highest to
 * lowest, compared as unsigned 32-bit values. A limit caps how many are read. A 0x2009 failure or
 * a non-JPEG format is skipped, while other PTP failures propagate. Among the objects read, the
 * newest modification time wins.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PtpCameraDriverFindLatestJpegTest {
    private static final int JPEG = 0x3801;
    private static final int UNDEFINED = 0x3000;

    @Test
    public void readsOnlyTheNewestHandlesUpToTheLimit() throws Exception {
        // Handle 0x80000000 is negative as a signed int but highest as unsigned, so it is read
        // first; handle 1 has the newest time (900) yet is never reached with a limit of 2.
        FakeDriver driver = new FakeDriver()
                .object(1, JPEG, 900)
                .object(3, JPEG, 100)
                .object(5, JPEG, 200)
                .object(0x80000000, JPEG, 150);

        CameraObjectMetadata latest = driver.findLatestJpeg(Arrays.asList(1, 5, 0x80000000, 3), 2);

        assertEquals(Arrays.asList(0x80000000, 5), driver.reads);
        // Of the two reads, handle 5 (200) beats handle 0x80000000 (150).
        assertEquals(5, latest.handle());
    }

    @Test
    public void skipsInvalidHandlesAndNonJpegsAndPicksLatestModification() throws Exception {
        // Handle 8 has the newest time, 999, but is not a JPEG, and 9 fails, so 7 (300) beats 6
        // (100).
        FakeDriver driver = new FakeDriver()
                .failing(9, 0x2009)
                .object(8, UNDEFINED, 999)
                .object(7, JPEG, 300)
                .object(6, JPEG, 100);

        assertEquals(7, driver.findLatestJpeg(Arrays.asList(6, 7, 8, 9), 10).handle());
        // The failed read counts toward the limit, so only 9 and 8 are read here.
        assertNull(driver.findLatestJpeg(Arrays.asList(6, 7, 8, 9), 2));
    }

    @Test
    public void otherPtpFailuresAreThrown() {
        // Handle 3 is read first, and its 0x2019 failure is thrown rather than skipped, so the
        // call fails even though handle 2 is a valid JPEG.
        FakeDriver driver = new FakeDriver().object(2, JPEG, 100).failing(3, 0x2019);

        assertThrows(PtpException.class, () -> driver.findLatestJpeg(Arrays.asList(2, 3), 5));
    }

    /**
     * Only readObjectInfo and the trivial members behave; every other driver operation throws, so
     * a call the tested logic should not make fails the test.
     */
    private static final class FakeDriver implements PtpCameraDriver {
        private final Map<Integer, CameraObjectMetadata> objects = new HashMap<>();
        private final Map<Integer, Integer> failures = new HashMap<>();
        private final List<Integer> reads = new ArrayList<>();

        FakeDriver object(int handle, int format, long modifiedMillis) {
            // Only format and modification time differ between objects; the other metadata values
            // are the same for every object.
            objects.put(handle, new CameraObjectMetadata(handle, 0x10001, format, 1000L, 0,
                    "IMG_" + handle + ".JPG", modifiedMillis));
            return this;
        }

        FakeDriver failing(int handle, int responseCode) {
            failures.put(handle, responseCode);
            return this;
        }

        @Override
        public CameraObjectMetadata readObjectInfo(int objectHandle) throws IOException {
            reads.add(objectHandle);
            // Failures are checked before the object map, so a handle registered in both always
            // throws.
            Integer failure = failures.get(objectHandle);
            if (failure != null) {
                throw new PtpException(failure, "response " + failure);
            }
            return objects.get(objectHandle);
        }

        @Override public CameraDeviceInfo open() { throw new UnsupportedOperationException(); }
        @Override public List<Integer> listObjectHandles() {
            throw new UnsupportedOperationException();
        }
        @Override public List<CameraObjectMetadata> listObjects() {
            throw new UnsupportedOperationException();
        }
        @Override public List<CameraObjectMetadata> listJpegs() {
            throw new UnsupportedOperationException();
        }
        @Override public void downloadObject(int handle, OutputStream output, long maximum) {
            throw new UnsupportedOperationException();
        }
        @Override public String connectionLabel() { return "fake"; }
        @Override public void close() { }
        @Override public boolean supportsStandardEvents() { return false; }
        @Override public Subscription subscribeStandardEvents(Listener listener) {
            throw new UnsupportedOperationException();
        }
    }
}
