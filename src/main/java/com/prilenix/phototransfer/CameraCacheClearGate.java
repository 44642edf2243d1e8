/*
 * Allows one cache clear at a time and reports that work is blocked while it runs. startClear sets
 * the shared clearing flag, then waits for both the session-close stage and a task run on the
 * camera executor. Next it runs the clear on the upload executor, and finally it resets the flag
 * and runs the completion. If any step fails or its task is rejected, finish still runs, so the
 * flag does not stay set.
 */
package com.prilenix.phototransfer;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Coordinates destructive cache clearing with camera activity.
 *
 * <p>{@link #allowsWork()} reports false as soon as a clear starts. Once the
 * sessions have closed and a barrier task has run on the camera executor, the
 * cache is cleared on the upload executor. The supplied completion runs after
 * the clear has finished, when work is allowed again.
 */
final class CameraCacheClearGate {
    /**
     * True from a successful startClear until that clear's finish runs; shared by all calls.
     */
    private final AtomicBoolean clearing = new AtomicBoolean();

    boolean allowsWork() {
        return !clearing.get();
    }

    boolean startClear(
            Supplier<? extends CompletionStage<Void>> closeSessions,
            Executor cameraExecutor,
            Executor uploadExecutor,
            Runnable clearAction,
            Runnable completion
    ) {
        Objects.requireNonNull(closeSessions, "closeSessions");
        Objects.requireNonNull(cameraExecutor, "cameraExecutor");
        Objects.requireNonNull(uploadExecutor, "uploadExecutor");
        Objects.requireNonNull(clearAction, "clearAction");
        Objects.requireNonNull(completion, "completion");
        // A call made while a clear is running returns false and uses none of its arguments.
        if (!clearing.compareAndSet(false, true)) return false;
        // Guards finish so the flag reset and the completion run at most once per clear, even if
        // several paths reach it.
        AtomicBoolean finished = new AtomicBoolean();
        Runnable finish = () -> {
            if (!finished.compareAndSet(false, true)) return;
            clearing.set(false);
            completion.run();
        };
        CompletableFuture<Void> sessionsClosed = completionOf(closeSessions);
        CompletableFuture<Void> cameraBarrier = new CompletableFuture<>();
        try {
            // The barrier completes only when the camera executor runs this task; if the executor
            // rejects it, no clear happens, but finish still runs and true is returned.
            cameraExecutor.execute(() -> cameraBarrier.complete(null));
        } catch (RuntimeException ignored) {
            finish.run();
            return true;
        }
        CompletableFuture.allOf(sessionsClosed, cameraBarrier)
                .whenComplete((ignored, failure) -> executeClear(uploadExecutor, clearAction, finish));
        return true;
    }

    private static void executeClear(Executor uploadExecutor, Runnable clearAction, Runnable finish) {
        try {
            // finish sits in finally so the flag is reset even when clearAction throws; a rejected
            // submission skips the clear and finishes at once.
            uploadExecutor.execute(() -> {
                try {
                    clearAction.run();
                } finally {
                    finish.run();
                }
            });
        } catch (RuntimeException ignored) {
            finish.run();
        }
    }

    /**
     * Turns the supplier's stage into one that always completes normally; a throwing supplier or a
     * null stage completes it at once.
     */
    private static CompletableFuture<Void> completionOf(Supplier<? extends CompletionStage<Void>> closeSessions) {
        CompletableFuture<Void> closed = new CompletableFuture<>();
        try {
            Objects.requireNonNull(closeSessions.get(), "closeSessions returned null")
                    .whenComplete((ignored, failure) -> closed.complete(null));
        } catch (RuntimeException ignored) {
            closed.complete(null);
        }
        return closed;
    }
}
