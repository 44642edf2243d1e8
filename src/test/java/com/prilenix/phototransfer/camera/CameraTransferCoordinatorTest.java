/*
 * Runs CameraTransferCoordinator with a real CameraPhotoPipeline and ProcessedPhotoStore against a
 * FakeCamera, all on the test thread. The executor runs tasks inline, scheduled timers are only
 * recorded until runTimers fires them, and the clock moves only when a test sets it. The
 * pipeline's callback logs "name:autoUpload" into imported, and the tests check that list after
 * each step: a newest photo that only gets a preview, a photo imported once its two reads agree, a
 * catch-up scan, and reconnects inside and beyond the TransientCameraReconnectRegistry window. A
 * FakeCamera event has to come after connect, because it is delivered to the listener set up
 * during connect.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Import rules of the coordinator with its real pipeline, on the test thread: a camera executor
 * that runs inline, timers run by hand, a clock moved by hand and a camera of plain objects.
 */
public class CameraTransferCoordinatorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The two lists share indexes: timerDelays.get(i) is the delay of timers.get(i).
     * Long.MAX_VALUE marks a timer as cancelled or already run, and entries are never removed.
     */
    private final List<Runnable> timers = new ArrayList<>();
    private final List<Long> timerDelays = new ArrayList<>();
    private final List<String> imported = new ArrayList<>();
    private final MovableClock clock = new MovableClock();
    private final FakeCamera camera = new FakeCamera();
    /**
     * Created on the first connect and then reused, so within one test later connections see what
     * earlier ones processed.
     */
    private ProcessedPhotoStore store;

    @Test
    public void newPhotoIsImportedOnceAfterTwoEqualReadsAndThePreexistingNewestOnlyPreviewed()
            throws Exception {
        camera.add(1, "OLD_1.JPG", 10);
        camera.add(2, "OLD_2.JPG", 10);
        CameraTransferCoordinator coordinator = connect(
                CameraTransferCoordinator.NO_BASELINE_CHECKPOINT);
        // With no baseline, only the newest present photo is passed on, with autoUpload false.
        // OLD_2 is newest because its timestamp is 1,000,000 + 2.
        assertEquals(List.of("OLD_2.JPG:false"), imported);

        camera.add(3, "NEW_3.JPG", 10);
        camera.event(3);
        // Replacing entry 3 with size 20 after the event makes the next read disagree with the one
        // before, so the import has to wait for two equal reads.
        camera.add(3, "NEW_3.JPG", 20); // still being written: the second read differs
        runTimers(400);
        assertEquals(List.of("OLD_2.JPG:false", "NEW_3.JPG:true"), imported);

        camera.event(3);
        // A repeated event and a direct poll must not import NEW_3 again, and it must have been
        // downloaded exactly once.
        coordinator.pollOnceForTest();
        runTimers(400);
        assertEquals(2, imported.size());
        assertEquals(Integer.valueOf(1), camera.downloads.get(3));
    }

    @Test
    public void onlyCatchUpDriversScanSoonAfterAnEventForPhotosItDidNotAnnounce() throws Exception {
        // One coordinator per flag value. The name prefixes differ ("true_" and "false_"), so the
        // shared store does not hide the second round's photos.
        for (boolean catchUp : new boolean[] {true, false}) {
            camera.objects.clear();
            camera.catchUp = catchUp;
            CameraTransferCoordinator coordinator =
                    connect(CameraTransferCoordinator.NO_BASELINE_CHECKPOINT);
            camera.add(5, catchUp + "_5.JPG", 10);
            camera.add(6, catchUp + "_6.JPG", 10);
            camera.event(5);
            runTimers(1_500);
            // Only handle 5 is announced. With catch-up on, timers of up to 1,500 ms also find 6,
            // giving 2 imports; without catch-up only 5 is imported.
            assertEquals(catchUp ? 2 : 1, imported.size());
            coordinator.close();
            imported.clear();
        }
    }

    @Test
    public void reconnectWithinTheWindowImportsOnlyWhatIsNewAndLaterTheStoreStopsRepeats()
            throws Exception {
        CameraDeviceInfo identity = new CameraDeviceInfo(0x04B0, 0x0434, "RECONNECT", "N", "D");
        camera.add(1, "A_1.JPG", 10);
        CameraTransferCoordinator first = connect(
                TransientCameraReconnectRegistry.checkpoint(identity, clock));
        camera.add(2, "A_2.JPG", 10);
        camera.event(2);
        runTimers(400);
        first.close();
        // Added with no event while no coordinator is connected, so only the reconnect can find
        // it.
        camera.add(3, "A_3.JPG", 10); // taken while unplugged

        // 60 s later is still inside the window, so the reconnect imports only A_3, with
        // autoUpload true, and does not repeat A_1 or A_2.
        clock.now += 60_000;
        connect(TransientCameraReconnectRegistry.checkpoint(identity, clock));
        runTimers(400);
        assertEquals(List.of("A_1.JPG:false", "A_2.JPG:true", "A_3.JPG:true"), imported);

        // Past the window every present photo is sealed again and the newest is previewed, but
        // the processed-photo store already knows it.
        clock.now += TransientCameraReconnectRegistry.DEFAULT_RETENTION_MILLIS + 1;
        connect(TransientCameraReconnectRegistry.checkpoint(identity, clock));
        runTimers(400);
        assertEquals(3, imported.size());
    }

    private CameraTransferCoordinator connect(CameraTransferCoordinator.BaselineCheckpoint checkpoint)
            throws Exception {
        if (store == null) {
            store = new ProcessedPhotoStore(temp.newFile("processed.txt"));
        }
        CameraPhotoPipeline pipeline = new CameraPhotoPipeline(
                new CameraDeviceInfo(0x04B0, 0x0434, "SERIAL", "Nikon", "D610"),
                temp.getRoot(), store, file -> true,
                (file, autoUpload) -> imported.add(file.getName() + ":" + autoUpload), 1 << 20);
        // The scheduler only records each task and its delay. Its Cancellable sets that delay to
        // Long.MAX_VALUE, so runTimers skips the task from then on.
        CameraTransferCoordinator coordinator = new CameraTransferCoordinator(
                () -> camera, pipeline, new InlineExecutor(), new CameraTransferCoordinator.Scheduler() {
                    @Override
                    public CameraTransferCoordinator.Cancellable schedule(Runnable task, long delay) {
                        timers.add(task);
                        timerDelays.add(delay);
                        return () -> timerDelays.set(timers.indexOf(task), Long.MAX_VALUE);
                    }

                    @Override
                    public void close() {
                    }
                }, clock, () -> true, (state, failure) -> { },
                CameraTransferCoordinator.FailureClassifier.DEFAULT, CameraCompatibilityPolicy.STANDARD,
                checkpoint, false, false);
        coordinator.connectSynchronouslyForTest();
        return coordinator;
    }

    /** Runs timers of at most maxDelay, including those they arm, up to a bound. */
    private void runTimers(long maxDelay) {
        for (int round = 0; round < 100; round++) {
            int next = -1;
            for (int i = 0; i < timers.size() && next < 0; i++) {
                if (timerDelays.get(i) <= maxDelay) {
                    next = i;
                }
            }
            if (next < 0) {
                return;
            }
            timerDelays.set(next, Long.MAX_VALUE);
            timers.get(next).run();
        }
    }

    /**
     * LinkedHashMap keeps handles in the order they were added, and add with an existing handle
     * replaces that entry. listObjects and listJpegs return empty lists, so the fake reports its
     * photos only through listObjectHandles and readObjectInfo.
     */
    private static final class FakeCamera implements PtpCameraDriver {
        final Map<Integer, CameraObjectMetadata> objects = new LinkedHashMap<>();
        final Map<Integer, Integer> downloads = new LinkedHashMap<>();
        boolean catchUp;
        PtpEventSource.Listener events;

        void add(int handle, String name, int size) {
            // The timestamp grows with the handle, so a higher handle is always a newer photo.
            objects.put(handle, new CameraObjectMetadata(handle, 1, 0x3801, size, 0, name,
                    1_000_000L + handle));
        }

        void event(int handle) {
            // events is set only by subscribeStandardEvents, so calling this before connect throws
            // a NullPointerException.
            events.onEvent(new PtpEvent(0x4002, 0, new int[] {handle}));
        }

        @Override public CameraDeviceInfo open() { return null; }
        @Override public List<Integer> listObjectHandles() { return new ArrayList<>(objects.keySet()); }
        @Override public List<CameraObjectMetadata> listObjects() { return List.of(); }
        @Override public List<CameraObjectMetadata> listJpegs() { return List.of(); }
        @Override public String connectionLabel() { return "fake"; }
        @Override public void close() { }
        @Override public boolean requiresEventCatchUp() { return catchUp; }
        @Override public boolean supportsStandardEvents() { return true; }

        @Override
        public CameraObjectMetadata readObjectInfo(int handle) throws IOException {
            CameraObjectMetadata metadata = objects.get(handle);
            if (metadata == null) {
                // A handle that is missing from objects fails the way a camera fails a lookup,
                // with a PtpException.
                throw new PtpException(0x2009, "no such object");
            }
            return metadata;
        }

        @Override
        public void downloadObject(int handle, OutputStream output, long maximumBytes)
                throws IOException {
            // Writes objectSize bytes, zero-filled apart from two fixed bytes at each end, and
            // ignores maximumBytes. Sizes below 2 would index out of range; the tests use 10 and
            // 20.
            byte[] jpeg = new byte[(int) readObjectInfo(handle).objectSize()];
            jpeg[0] = (byte) 0xFF;
            jpeg[1] = (byte) 0xD8;
            jpeg[jpeg.length - 2] = (byte) 0xFF;
            jpeg[jpeg.length - 1] = (byte) 0xD9;
            output.write(jpeg);
            // Counts downloads per handle, which is how a test proves a photo was fetched only
            // once.
            downloads.merge(handle, 1, Integer::sum);
        }

        @Override
        public PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener listener) {
            events = listener;
            return () -> { };
        }
    }

    /**
     * Camera work runs inside the call that submits it, so by the time connect, an event or a
     * timer returns, its effects are already in imported.
     */
    private static final class InlineExecutor extends AbstractExecutorService {
        @Override public void execute(Runnable command) { command.run(); }
        @Override public void shutdown() { }
        @Override public List<Runnable> shutdownNow() { return List.of(); }
        @Override public boolean isShutdown() { return false; }
        @Override public boolean isTerminated() { return false; }
        @Override public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
    }

    /**
     * millis and instant both read now. withZone returns this clock unchanged, so any time taken
     * from it follows the test's changes to now.
     */
    private static final class MovableClock extends Clock {
        long now = 1_700_000_000_000L;

        @Override public long millis() { return now; }
        @Override public Instant instant() { return Instant.ofEpochMilli(now); }
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
    }
}
