/*
 * Drives CameraCacheClearGate.startClear with queue executors run by hand, so the test decides
 * when camera and upload tasks run and can check their order. The asserts show the rules. Starting
 * a clear closes the gate, and a second start is refused while one is running. The clear callback
 * waits for both the camera executor's task and the session-close future, then runs on the upload
 * executor. The gate is open again by the time done runs. A failing close or a rejecting executor
 * still ends with done and an open gate.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class CameraCacheClearGateTest {
    /**
     * Each callback records allowsWork() at the moment it ran, so the test can see that the gate
     * was closed during clear and open again at done.
     */
    private final List<String> steps = new ArrayList<>();
    private final QueueExecutor camera = new QueueExecutor();
    private final QueueExecutor upload = new QueueExecutor();
    private final CameraCacheClearGate gate = new CameraCacheClearGate();

    @Test
    public void clearWaitsForClosedSessionsAndTheCameraExecutorThenReopens() {
        CompletableFuture<Void> closed = new CompletableFuture<>();
        assertTrue(gate.startClear(() -> closed, camera, upload,
                () -> steps.add("clear " + gate.allowsWork()),
                () -> steps.add("done " + gate.allowsWork())));
        assertFalse(gate.allowsWork());
        assertFalse(gate.startClear(() -> closed, camera, upload,
                () -> steps.add("second"), () -> steps.add("second")));

        // Runs the camera executor's queued task; because closed is still pending, nothing may
        // reach the upload executor yet.
        camera.runAll();
        assertEquals(0, upload.size());
        // Completing the close future must not run the callbacks on this thread; they wait on the
        // upload queue until runAll below.
        closed.complete(null);
        assertTrue(steps.isEmpty());
        upload.runAll();

        assertEquals(List.of("clear false", "done true"), steps);
        assertTrue(gate.allowsWork());
    }

    @Test
    public void failedOrThrowingCloseStillClears() {
        // A close future that fails, and below a supplier that throws, must each still lead to
        // clear then done, and the gate must accept the second startClear after the first one
        // finished.
        CompletableFuture<Void> failed = CompletableFuture.failedFuture(new IllegalStateException());
        gate.startClear(() -> failed, camera, upload, () -> steps.add("clear"), () -> steps.add("done"));
        camera.runAll();
        upload.runAll();
        gate.startClear(() -> {
            throw new IllegalStateException();
        }, camera, upload, () -> steps.add("clear"), () -> steps.add("done"));
        camera.runAll();
        upload.runAll();

        assertEquals(List.of("clear", "done", "clear", "done"), steps);
    }

    @Test
    public void rejectedExecutorsSkipOrFinishTheClearAndReopen() {
        Executor rejecting = task -> {
            throw new RejectedExecutionException();
        };
        // With the camera executor rejecting, the clear callback never runs, yet startClear
        // returns true, done runs at once and the gate is open again.
        assertTrue(gate.startClear(() -> CompletableFuture.completedFuture(null), rejecting, upload,
                () -> steps.add("clear"), () -> steps.add("done")));
        assertTrue(gate.allowsWork());
        // With the upload executor rejecting, the clear callback is dropped but done still runs,
        // so the expected list holds two "done" entries and no "clear".
        gate.startClear(() -> CompletableFuture.completedFuture(null), camera, rejecting,
                () -> steps.add("clear"), () -> steps.add("done"));
        camera.runAll();

        assertEquals(List.of("done", "done"), steps);
        assertTrue(gate.allowsWork());
    }

    /**
     * Queues tasks instead of running them, so each thread is stepped by hand; runAll also runs
     * any task queued by the tasks it runs, until the queue is empty.
     */
    private static final class QueueExecutor implements Executor {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

        @Override
        public void execute(Runnable task) {
            tasks.add(task);
        }

        int size() {
            return tasks.size();
        }

        void runAll() {
            while (!tasks.isEmpty()) {
                tasks.poll().run();
            }
        }
    }
}
