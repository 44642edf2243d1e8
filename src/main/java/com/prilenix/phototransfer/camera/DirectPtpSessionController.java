/*
 * Arbitrates which single camera session is open, keyed by USB device id and by a request token
 * that only ever increases. connect, cancelDevice and closeAll change the active entry, the
 * pending request and the close barrier under the controller's monitor, then do the slow work
 * outside it. startClose runs the session's asynchronous close, and finishClose then clears the
 * barrier on the serial executor, or inline if the executor rejects the task, and hands any
 * still-pending request to install. install creates the session through the factory and keeps it
 * only if its request was not replaced or cancelled meanwhile.
 */
package com.prilenix.phototransfer.camera;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * USB 设备生命周期的唯一会话仲裁器。
 *
 * <p>同一 device 已有 active 会话时 connect() 复用该会话并重新连接，已有 pending
 * 时直接返回 pending token；不同 device 会取消旧 pending，并等待旧 active 的统一
 * 关闭屏障完成后再安装。关闭完成后只安装当时仍然有效的 pending。
 */
public final class DirectPtpSessionController<S extends
        DirectPtpSessionController.Session> {
    /** 由控制器持有的会话。 */
    public interface Session {
        /** 异步关闭会话资源。 */
        CompletionStage<Void> closeAsync();

        /** 同步打开协议所需资源；实现必须自行捕获 checked 异常。 */
        void connect();

        /** 返回会话绑定的 USB device id。 */
        int deviceId();
    }

    /** 为指定 token 和 device 创建一个新会话。 */
    public interface Factory<S> {
        /**
         * Called from install outside the monitor; throwing a RuntimeException or returning null
         * drops the request and reports it through onCreationFailed.
         */
        S create(long token, int deviceId);
    }

    /** 会话安装与创建失败的回调。 */
    public interface Observer<S> {
        /**
         * Runs while install holds the monitor and before the session's connect; if it replaces or
         * clears the active session, connect is skipped for this one.
         */
        default void onInstalled(long token, S session) {
        }

        /**
         * Runs outside the monitor, after the failed request has been removed if it was still
         * pending.
         */
        default void onCreationFailed(long token, RuntimeException failure) {
        }
    }

    private final Executor serialExecutor;
    private final Factory<S> factory;
    private final Observer<S> observer;

    /**
     * Last token handed out; starting at 0 gives the first request token 1, and cancellations
     * advance it too.
     */
    private long nextToken;
    private Entry<S> active;
    /**
     * At most one request waits here; a newer request for another device replaces it.
     */
    private Pending pending;
    /**
     * True between registerCloseLocked and finishClose; while set, new requests stay pending
     * instead of installing.
     */
    private boolean closeInProgress;
    /**
     * Barrier for the close in progress; callers that arrive during a close get this future back.
     */
    private CompletableFuture<Void> ownershipClose =
            CompletableFuture.completedFuture(null);

    public DirectPtpSessionController(
            Executor serialExecutor,
            Factory<S> factory,
            Observer<S> observer
    ) {
        this.serialExecutor = Objects.requireNonNull(
                serialExecutor,
                "serialExecutor"
        );
        this.factory = Objects.requireNonNull(factory, "factory");
        this.observer = Objects.requireNonNull(observer, "observer");
    }

    public DirectPtpSessionController(
            Executor serialExecutor,
            Factory<S> factory
    ) {
        this(serialExecutor, factory, new Observer<S>() {});
    }

    /** 请求连接指定 device，返回该请求对应的 token。 */
    public long connect(int deviceId) {
        final Entry<S> reusableSession;
        final Entry<S> retiredSession;
        final Pending immediatePending;
        final CompletableFuture<Void> waitFor;
        final long assignedToken;
        synchronized (this) {
            // Same device already active and nothing waiting: the session and its token are kept,
            // and it is only reconnected.
            if (active != null
                    && active.session.deviceId() == deviceId
                    && pending == null) {
                reusableSession = active;
                retiredSession = null;
                waitFor = null;
                immediatePending = null;
                assignedToken = active.token;
            } else {
                // A repeated request for the device already waiting gets the same token, and no
                // new token is issued.
                if (pending != null && pending.deviceId == deviceId) {
                    return pending.token;
                }
                assignedToken = ++nextToken;
                pending = new Pending(assignedToken, deviceId);
                reusableSession = null;
                // Nothing open and nothing closing, so install at once; e.g. with the counter at
                // 0, connect(7) issues token 1 and installs before returning.
                if (active == null && !closeInProgress) {
                    retiredSession = null;
                    waitFor = null;
                    immediatePending = pending;
                } else if (active != null) {
                    retiredSession = active;
                    active = null;
                    immediatePending = null;
                    waitFor = registerCloseLocked();
                } else {
                    // 关闭仍在进行中：pending 会在关闭完成后安装。
                    retiredSession = null;
                    waitFor = null;
                    immediatePending = null;
                }
            }
        }
        // Close and install are started outside this monitor; the reconnect takes it again.
        if (reusableSession != null) {
            // Reconnecting under the monitor, as install() does, keeps a concurrent closeAll or
            // cancelDevice from closing the session before it reopens.
            synchronized (this) {
                // The identity check skips the reconnect if another thread retired the entry
                // between the two synchronized blocks.
                if (active == reusableSession) {
                    reusableSession.session.connect();
                }
            }
        } else if (retiredSession != null) {
            startClose(retiredSession, waitFor);
        } else if (immediatePending != null) {
            install(immediatePending);
        }
        return assignedToken;
    }

    public synchronized S currentSession() {
        return active == null ? null : active.session;
    }

    public synchronized long currentToken() {
        return active == null ? 0L : active.token;
    }

    public synchronized boolean isCurrent(long token, S session) {
        return active != null && active.token == token && active.session == session;
    }

    /** 判断 token 是否仍代表最新一次请求；每次新请求或取消都会前进 token。 */
    public synchronized boolean isLatestRequest(long token) {
        // Tokens start at 1, so 0, which currentToken reports with no session, is never the
        // latest.
        return token > 0L && token == nextToken;
    }

    /** 只取消目标 device 对应的 active/pending，并等待其 USB 清理完成。 */
    public CompletionStage<Void> cancelDevice(int deviceId) {
        final Entry<S> session;
        final CompletableFuture<Void> waitFor;
        synchronized (this) {
            boolean cancelled = false;
            // Only the matching device is cleared; a request or session for another device is left
            // alone.
            if (pending != null && pending.deviceId == deviceId) {
                pending = null;
                cancelled = true;
            }
            if (active != null && active.session.deviceId() == deviceId) {
                session = active;
                active = null;
                cancelled = true;
            } else {
                session = null;
            }
            // Advancing the counter makes every token issued so far fail isLatestRequest.
            if (cancelled) {
                nextToken++;
            }
            if (session == null) {
                // Nothing to close here: the running barrier is returned only when no other
                // request is left waiting, else a completed future.
                return closeInProgress && pending == null
                        ? ownershipClose
                        : CompletableFuture.completedFuture(null);
            }
            if (closeInProgress) {
                return ownershipClose;
            }
            waitFor = registerCloseLocked();
        }
        startClose(session, waitFor);
        return waitFor;
    }

    /**
     * 取消 pending 并关闭 active 会话。
     *
     * <p>返回的 completion 在当前关闭屏障完成后完成。
     */
    public CompletionStage<Void> closeAll() {
        final Entry<S> session;
        final CompletableFuture<Void> waitFor;
        synchronized (this) {
            // Runs even with nothing open, so every earlier token stops counting as the latest
            // request.
            nextToken++;
            pending = null;
            session = active;
            active = null;
            if (closeInProgress) {
                return ownershipClose;
            }
            if (session == null) {
                return CompletableFuture.completedFuture(null);
            }
            waitFor = registerCloseLocked();
        }
        startClose(session, waitFor);
        return waitFor;
    }

    /**
     * Must run under the monitor; the returned future is both the caller's completion and the
     * barrier later requests wait behind.
     */
    private CompletableFuture<Void> registerCloseLocked() {
        final CompletableFuture<Void> waitFor = new CompletableFuture<>();
        closeInProgress = true;
        ownershipClose = waitFor;
        return waitFor;
    }

    private void startClose(
            Entry<S> session,
            CompletableFuture<Void> waitFor
    ) {
        CompletionStage<Void> closing;
        try {
            // A close that throws, or returns null below, counts as finished, so the barrier still
            // completes.
            closing = session.session.closeAsync();
        } catch (RuntimeException failure) {
            closing = CompletableFuture.completedFuture(null);
        }
        final CompletionStage<Void> safeClosing = closing == null
                ? CompletableFuture.completedFuture(null)
                : closing;
        // 即使 executor 已拒绝延续任务，也必须完成关闭屏障，
        // 否则后续安装会被永久阻塞。
        safeClosing.whenComplete((ignored, ignoredFailure) ->
                executeSerialOrInline(() -> finishClose(waitFor))
        );
    }

    /**
     * Clears the barrier, completes it, then installs the request pending at that moment; one
     * cancelled or replaced during the close is not installed.
     */
    private void finishClose(CompletableFuture<Void> waitFor) {
        Pending next;
        synchronized (this) {
            closeInProgress = false;
            next = pending;
        }
        waitFor.complete(null);
        if (next != null) {
            install(next);
        }
    }

    private void executeSerialOrInline(Runnable task) {
        try {
            serialExecutor.execute(task);
        } catch (RejectedExecutionException ignored) {
            // executor 拒绝任务时在当前线程执行，保证关闭屏障仍会完成。
            task.run();
        }
    }

    /**
     * Creates the session outside the monitor, then installs it only if candidate is still the
     * pending request.
     */
    private void install(Pending candidate) {
        final S created;
        try {
            created = Objects.requireNonNull(
                    factory.create(candidate.token, candidate.deviceId),
                    "Factory returned null"
            );
        } catch (RuntimeException failure) {
            synchronized (this) {
                if (pending == candidate) {
                    pending = null;
                }
            }
            observer.onCreationFailed(candidate.token, failure);
            return;
        }
        final boolean installed;
        synchronized (this) {
            // Identity check: a connect, cancelDevice or closeAll during creation replaces or
            // clears pending, so this session is not installed.
            installed = pending == candidate;
            if (installed) {
                active = new Entry<>(candidate.token, created);
                pending = null;
                observer.onInstalled(candidate.token, created);
                // 只在安装和 observer 完成后打开协议资源；observer 若已切换
                // 会话，这里不会为过期对象继续初始化。
                if (active != null
                        && active.token == candidate.token
                        && active.session == created) {
                    created.connect();
                }
            }
        }
        if (!installed) {
            // A session made for a superseded request is closed, not installed; that close does
            // not go through the barrier.
            created.closeAsync();
        }
    }

    /**
     * Installed session paired with the token of the request that created it.
     */
    private static final class Entry<S> {
        private final long token;
        private final S session;

        private Entry(long token, S session) {
            this.token = token;
            this.session = session;
        }
    }

    /**
     * A request not yet installed: the token given to the caller and the device it targets.
     */
    private static final class Pending {
        private final long token;
        private final int deviceId;

        private Pending(long token, int deviceId) {
            this.token = token;
            this.deviceId = deviceId;
        }
    }
}
