/*
 * Runs one camera import session. It opens a PTP driver from the provider and records the handles
 * already on the camera as a baseline. It then finds new objects through polled events, a standard
 * event subscription or periodic handle scans, waits until each object's metadata stops changing,
 * and passes it to the photo pipeline. Camera work runs as tasks on the camera executor, and
 * delayed work goes through the Scheduler, whose tasks only re-submit to that executor. A
 * generation counter, checked under lifecycleMonitor, ties every queued task, retry, driver holder
 * and state publication to one session; connect, disconnect, waitingForPermission and close
 * increment it to invalidate older work.
 */
package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Runs one camera-import session on a single camera executor.
 *
 * <p>After close, public operations are ignored. A bounded event catch-up scan is followed by
 * polling for cameras that do not report object additions reliably.</p>
 */
public final class CameraTransferCoordinator implements AutoCloseable {
    /**
     * Poll delay once standard events are confirmed and polled events are off; the handle scan
     * then only checks for additions the event stream missed.
     */
    public static final long HEALTH_SCAN_INTERVAL_MS = 60_000L;
    /**
     * Scan delay used when no event source is confirmed, after a subscription failure, and right
     * after polled events are downgraded.
     */
    public static final long FALLBACK_SCAN_INTERVAL_MS = 3_000L;
    /**
     * Delay between pollEvents calls while polled events are active; nextPollDelay returns it
     * ahead of the other two intervals.
     */
    public static final long POLLED_EVENT_INTERVAL_MS = 1_000L;
    /**
     * In polled-event mode a full handle scan is added only when this much time has passed since
     * lastHandleScanAtMillis; otherwise pollOnce just polls events again after
     * POLLED_EVENT_INTERVAL_MS.
     */
    public static final long POLLED_EVENT_HEALTH_SCAN_INTERVAL_MS = 60_000L;
    /**
     * Delays between catch-up scans after an ObjectAdded event on a driver that requires catch-up.
     * scheduleNextEventCatchUp consumes one entry per scan, so a catch-up runs at most ten scans,
     * spread over 9,000 ms in total.
     */
    private static final long[] EVENT_CATCH_UP_DELAYS_MS = {
            250L, 500L, 750L, 1_000L,
            1_000L, 1_000L, 1_000L, 1_000L, 1_000L, 1_500L
    };
    /**
     * Together with the quiet count, a catch-up stops early only after at least four scans, the
     * last two of which found nothing new. Example: discoveries 1, 0, 0, 0 stop after the fourth
     * scan; 1, 0, 1, 0, 0 stop after the fifth.
     */
    private static final int EVENT_CATCH_UP_MINIMUM_SCANS = 4;
    private static final int EVENT_CATCH_UP_QUIET_SCANS = 2;
    /**
     * Read limit passed to findLatestJpeg when choosing the one startup photo that is imported
     * after a sealing baseline.
     */
    private static final int BASELINE_PREVIEW_METADATA_READ_LIMIT = 16;
    /**
     * Read limit passed to findLatestJpeg by an explicit read that finds no unread handle.
     */
    private static final int MANUAL_LATEST_METADATA_READ_LIMIT = 64;
    /**
     * Cap on readObjectInfo calls in recoverPendingAfterReconnect, which reads handles from the
     * highest unsigned value down.
     */
    private static final int RECONNECT_RECOVERY_METADATA_READ_LIMIT = 64;
    /**
     * Default checkpoint. Its load returns null, so establishBaseline takes the branch that seals
     * every existing handle, and its save keeps nothing.
     */
    public static final BaselineCheckpoint NO_BASELINE_CHECKPOINT =
            new BaselineCheckpoint() {
                @Override
                public Set<Integer> load() {
                    return null;
                }

                @Override
                public void save(Set<Integer> completedHandles) {
                }
            };

    /**
     * Reported through Listener.onEventMonitorChanged. ACTIVE follows when polled events are
     * enabled or a standard subscription is installed. FALLBACK follows a subscription failure,
     * the polled-event downgrade, or a scan that shows a handle the events never announced.
     * UNAVAILABLE is reported when the driver offers no standard events.
     */
    public enum EventMonitorState {
        UNAVAILABLE,
        PROBING,
        ACTIVE,
        FALLBACK
    }

    /**
     * Decides the reaction to an IOException. DEVICE_BUSY retries after a backoff, RETRY_OBJECT
     * rereads the object, OBJECT_TERMINAL completes the handle, RECOVERABLE_SESSION allows one
     * reconnect per explicit connect, and FATAL_SESSION goes to ERROR.
     */
    public enum FailureKind {
        DEVICE_BUSY,
        RETRY_OBJECT,
        OBJECT_TERMINAL,
        RECOVERABLE_SESSION,
        FATAL_SESSION
    }

    /**
     * The phase handed to the classifier. handleSessionFailure also uses it to choose recovery:
     * CONNECT and BASELINE rebuild the baseline, READ_LATEST resumes the explicit read, and the
     * others re-queue pending objects.
     */
    public enum Operation {
        CONNECT,
        BASELINE,
        POLL,
        READ_OBJECT_INFO,
        DOWNLOAD,
        READ_LATEST
    }

    /**
     * pollOnce, readLatestInternal, schedulePoll and catch-up act only in LISTENING. DOWNLOADING
     * is published around imports, and LISTENING is restored after each one.
     */
    public enum State {
        WAITING_PERMISSION,
        CONNECTING,
        BUILDING_BASELINE,
        LISTENING,
        DOWNLOADING,
        RECONNECTING,
        DISCONNECTED,
        ERROR
    }

    /**
     * Callbacks run while listenerMonitor is held, so they never overlap, and RuntimeException or
     * Error thrown by them is swallowed. onStateChanged may run on the caller's thread, from
     * disconnect or waitingForPermission, or on the camera executor.
     */
    public interface Listener {
        default void onUnsupportedPhoto(CameraObjectMetadata metadata) {
        }

        default void onEventMonitorChanged(EventMonitorState monitorState) {
        }

        void onStateChanged(State current, Throwable failure);
    }

    /**
     * create is called once per openFreshDriver; a null result raises NullPointerException, which
     * ends the session in ERROR.
     */
    public interface DriverProvider {
        /** Creates a new driver; the coordinator opens it separately. */
        PtpCameraDriver create() throws IOException;
    }

    public interface Cancellable {
        void cancel();
    }

    /**
     * schedule runs the task on the scheduler's own thread after the delay. It must return
     * non-null: a null result or a thrown RuntimeException cancels the tracked task and moves the
     * current session to ERROR.
     */
    public interface Scheduler extends AutoCloseable {
        Cancellable schedule(Runnable task, long delayMillis);
        @Override
        void close();
    }

    /** Classifies PTP failures by exception type and response code. */
    public interface FailureClassifier {
        /**
         * The order of checks matters: PhotoRejectedException is an IOException and is matched
         * first, then busy, then response codes. Example: code 0x2009 during DOWNLOAD gives
         * RETRY_OBJECT, the same code during POLL gives OBJECT_TERMINAL, any other PTP code gives
         * FATAL_SESSION, and a non-PTP IOException gives RECOVERABLE_SESSION.
         */
        FailureClassifier DEFAULT = (failure, operation) -> {
            if (failure instanceof CameraPhotoPipeline.PhotoRejectedException) {
                return FailureKind.OBJECT_TERMINAL;
            }
            if (failure instanceof PtpException) {
                PtpException ptp = (PtpException) failure;
                if (ptp.isDeviceBusy()) {
                    return FailureKind.DEVICE_BUSY;
                }
                if (ptp.responseCode() == 0x2009
                        && (operation == Operation.READ_OBJECT_INFO || operation == Operation.DOWNLOAD)) {
                    return FailureKind.RETRY_OBJECT;
                }
                if (ptp.responseCode() == 0x2009 || ptp.responseCode() == 0x2005) {
                    return FailureKind.OBJECT_TERMINAL;
                }
                return FailureKind.FATAL_SESSION;
            }
            return FailureKind.RECOVERABLE_SESSION;
        };

        FailureKind classify(IOException failure, Operation operation);
    }

    /** Optional persistence boundary for completed handles. */
    public interface BaselineCheckpoint {
        /**
         * A null result selects the sealing baseline. A non-null set is intersected with the
         * handles listed at connect, and the rest are imported.
         */
        Set<Integer> load();
        /**
         * Receives a new LinkedHashSet copy on every object completion, every baseline, and every
         * disconnect or close.
         */
        void save(Set<Integer> completedHandles);
    }

    /**
     * Incremented by waitingForPermission, explicit connect, disconnect and close. Each task
     * captures the value it was queued under and compares it through isCurrent.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Set once by close. After that isCurrent is false for every generation, so all queued and
     * scheduled work becomes a no-op.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Completed once canCompleteCloseLocked holds: closed, no current or pending driver, and no
     * creation or close in flight.
     */
    private final CompletableFuture<Void> closeCompletion = new CompletableFuture<>();
    /**
     * Guards the generation check together with currentDriver, pendingAsyncClose,
     * ownershipOperations, deferredConnectGeneration and stateSequence. Lock order is
     * listenerMonitor before lifecycleMonitor, and lifecycleMonitor before scheduleMonitor.
     */
    private final Object lifecycleMonitor = new Object();
    /**
     * Serializes listener callbacks so state, monitor and unsupported-photo notices are never
     * delivered at the same time.
     */
    private final Object listenerMonitor = new Object();
    /**
     * Guards scheduledTasks and pollTask. Cancellation of the tasks always happens after this lock
     * is released.
     */
    private final Object scheduleMonitor = new Object();
    /**
     * Every registered TrackedCancellable that has neither run nor been cancelled;
     * cancelAllScheduled drains it on each generation change.
     */
    private final Set<TrackedCancellable> scheduledTasks = new HashSet<>();
    /** Concurrent, because disconnect and close copy it from the caller's thread. */
    private final Set<Integer> completedHandles = ConcurrentHashMap.newKeySet();
    /**
     * Handles with an ObjectAttempt in progress. acceptDiscoveredHandle relies on Set.add
     * returning false so a handle reported by both an event and a scan is processed once. This and
     * the following collections are read and written by tasks on the camera executor.
     */
    private final Set<Integer> pendingHandles = new HashSet<>();
    /**
     * Handles seen in the latest listing; reconcileVisibleHandles compares them with the next
     * listing to find deleted objects.
     */
    private final Set<Integer> visibleHandles = new HashSet<>();
    /**
     * Stability state per pending handle; its last signatures are what snapshotPendingSignatures
     * carries across a reconnect.
     */
    private final Map<Integer, ObjectAttempt> objectAttempts = new HashMap<>();
    /**
     * Unsupported photos whose listener notice is held back for the stability window so a matching
     * JPEG can cancel it.
     */
    private final Map<Integer, PendingUnsupported> pendingUnsupported = new HashMap<>();
    /**
     * JPEGs imported or found as duplicates within the stability window, pruned lazily before each
     * use.
     */
    private final List<ObservedJpeg> recentJpegs = new ArrayList<>();
    private final DriverProvider driverProvider;
    private final CameraPhotoPipeline pipeline;
    private final ExecutorService cameraExecutor;
    private final Scheduler scheduler;
    private final Clock clock;
    private final BooleanSupplier autoUpload;
    private final Listener listener;
    private final FailureClassifier failureClassifier;
    private final CameraCompatibilityPolicy.TimingProfile timingProfile;
    private final BaselineCheckpoint baselineCheckpoint;
    /**
     * close shuts the executor and scheduler down only when these are true; shared workers are
     * left running.
     */
    private final boolean ownsExecutor;
    private final boolean ownsScheduler;

    /**
     * Volatile because state() and setWatching read it from callers' threads while the camera
     * executor writes it.
     */
    private volatile State state = State.DISCONNECTED;
    /**
     * Null before the first connect and after disconnect, ERROR, waitingForPermission's close or
     * close; drivers are only opened through openFreshDriver.
     */
    private volatile DriverHolder currentDriver;
    /**
     * A detached holder whose close has not finished. While set, an explicit connect is deferred
     * and closeAsync's latch stays open.
     */
    private volatile DriverHolder pendingAsyncClose;
    /**
     * When false, polls and catch-up are not scheduled and standard events are ignored; object
     * retries already scheduled still run.
     */
    private volatile boolean watching = true;
    private volatile boolean standardEventsConfirmed;
    private volatile boolean polledEventsActive;
    /**
     * The one outstanding poll; schedulePoll cancels the previous poll before storing a new one.
     */
    private volatile Cancellable pollTask;
    private long lastHandleScanAtMillis;
    /**
     * Permits a single reconnect per explicit connect: it is set when a reconnect starts and
     * cleared only in beginExplicitConnect.
     */
    private boolean reconnectUsed;
    /**
     * Session-level backoff step for connect, baseline, poll and explicit-read retries; reset to
     * zero after a successful step.
     */
    private int busyBackoffIndex;
    /**
     * Incremented with every state change so deliver can drop a publication that a newer one has
     * overtaken.
     */
    private long stateSequence;
    /**
     * Counts driver creations and driver closes in flight; close completion waits for it to return
     * to zero.
     */
    private int ownershipOperations;
    /**
     * Generation of an explicit connect waiting for pendingAsyncClose to finish;
     * onDriverCloseFinished resubmits it.
     */
    private Long deferredConnectGeneration;
    /**
     * Negative means no catch-up is running; otherwise it is the index of the next delay in
     * EVENT_CATCH_UP_DELAYS_MS.
     */
    private volatile int eventCatchUpNextDelayIndex = -1;
    private int eventCatchUpScanCount;
    private int eventCatchUpQuietScanCount;

    public CameraTransferCoordinator(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            ExecutorService cameraExecutor,
            Scheduler scheduler,
            Clock clock,
            BooleanSupplier autoUpload,
            Listener listener,
            FailureClassifier failureClassifier) {
        this(driverProvider, pipeline, cameraExecutor, scheduler, clock,
                autoUpload, listener, failureClassifier,
                CameraCompatibilityPolicy.STANDARD, false, false);
    }

    public CameraTransferCoordinator(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            ExecutorService cameraExecutor,
            Scheduler scheduler,
            Clock clock,
            BooleanSupplier autoUpload,
            Listener listener,
            FailureClassifier failureClassifier,
            boolean ownsExecutor,
            boolean ownsScheduler) {
        this(driverProvider, pipeline, cameraExecutor, scheduler, clock,
                autoUpload, listener, failureClassifier,
                CameraCompatibilityPolicy.STANDARD, ownsExecutor, ownsScheduler);
    }

    public CameraTransferCoordinator(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            ExecutorService cameraExecutor,
            Scheduler scheduler,
            Clock clock,
            BooleanSupplier autoUpload,
            Listener listener,
            FailureClassifier failureClassifier,
            CameraCompatibilityPolicy.TimingProfile timingProfile,
            boolean ownsExecutor,
            boolean ownsScheduler) {
        this(driverProvider, pipeline, cameraExecutor, scheduler, clock,
                autoUpload, listener, failureClassifier, timingProfile,
                NO_BASELINE_CHECKPOINT, ownsExecutor, ownsScheduler);
    }

    /**
     * Every collaborator must be non-null. The shorter constructors fill in the standard timing
     * profile, the no-op checkpoint and unowned workers.
     */
    public CameraTransferCoordinator(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            ExecutorService cameraExecutor,
            Scheduler scheduler,
            Clock clock,
            BooleanSupplier autoUpload,
            Listener listener,
            FailureClassifier failureClassifier,
            CameraCompatibilityPolicy.TimingProfile timingProfile,
            BaselineCheckpoint baselineCheckpoint,
            boolean ownsExecutor,
            boolean ownsScheduler) {
        this.driverProvider = Objects.requireNonNull(driverProvider, "driverProvider");
        this.pipeline = Objects.requireNonNull(pipeline, "pipeline");
        this.cameraExecutor = Objects.requireNonNull(cameraExecutor, "cameraExecutor");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.autoUpload = Objects.requireNonNull(autoUpload, "autoUpload");
        this.listener = Objects.requireNonNull(listener, "listener");
        this.failureClassifier = Objects.requireNonNull(failureClassifier, "failureClassifier");
        this.timingProfile = Objects.requireNonNull(timingProfile, "timingProfile");
        this.baselineCheckpoint = Objects.requireNonNull(baselineCheckpoint, "baselineCheckpoint");
        this.ownsExecutor = ownsExecutor;
        this.ownsScheduler = ownsScheduler;
    }

    /**
     * Creates a coordinator that owns both its executor and its scheduler.
     *
     * @param autoUpload read when a newly discovered photo is imported
     */
    public static CameraTransferCoordinator createOwned(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            BooleanSupplier autoUpload,
            Listener listener) {
        return createOwned(driverProvider, pipeline, autoUpload, listener,
                CameraCompatibilityPolicy.STANDARD);
    }

    public static CameraTransferCoordinator createOwned(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            BooleanSupplier autoUpload,
            Listener listener,
            CameraCompatibilityPolicy.TimingProfile timingProfile) {
        return createOwned(driverProvider, pipeline, autoUpload, listener,
                timingProfile, NO_BASELINE_CHECKPOINT);
    }

    public static CameraTransferCoordinator createOwned(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            BooleanSupplier autoUpload,
            Listener listener,
            CameraCompatibilityPolicy.TimingProfile timingProfile,
            BaselineCheckpoint baselineCheckpoint) {
        // Camera work runs on one daemon thread, so driver calls never overlap, and a daemon
        // thread does not keep the JVM alive.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ptp-camera");
            thread.setDaemon(true);
            return thread;
        });
        // Delays run on a separate daemon thread. Scheduled tasks only check the generation and
        // submit to the camera executor, so they never touch the driver themselves.
        ScheduledExecutorService scheduled =
                Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ptp-camera-scheduler");
            thread.setDaemon(true);
            return thread;
        });
        return new CameraTransferCoordinator(driverProvider, pipeline, executor,
                new ExecutorScheduler(scheduled), Clock.systemUTC(), autoUpload,
                listener, FailureClassifier.DEFAULT, timingProfile,
                baselineCheckpoint, true, true);
    }

    public State state() {
        return state;
    }

    /**
     * Switches to WAITING_PERMISSION without detaching the driver on the caller's thread. The
     * queued closeIfObsolete closes it on the executor, after older tasks have found themselves
     * stale, unless another generation change comes first.
     */
    public void waitingForPermission() {
        long expectedGeneration;
        Publication publication;
        synchronized (lifecycleMonitor) {
            if (closed.get()) {
                return;
            }
            // The generation and the state change under one lock so an older task's
            // publishIfCurrent cannot overwrite the new state.
            expectedGeneration = generation.incrementAndGet();
            publication = setStateLocked(State.WAITING_PERMISSION, null);
        }
        cancelAllScheduled();
        deliver(publication);
        submit(() -> closeIfObsolete(expectedGeneration));
    }

    public void connect() {
        if (closed.get()) {
            return;
        }
        // The generation is bumped on the caller's thread, so tasks already in the executor queue
        // see a stale generation before the connect task runs.
        long expectedGeneration = prepareExplicitConnect();
        submit(() -> beginExplicitConnect(expectedGeneration));
    }

    /** Reads unread JPEGs, or the newest one, using the current automatic-upload setting. */
    public void readLatest() {
        if (closed.get()) {
            return;
        }
        // Uses the current generation without incrementing it, so a connect or disconnect before
        // the task runs drops the read. autoUpload is read only when the task runs.
        long expectedGeneration = generation.get();
        submit(() -> readLatestInternal(expectedGeneration, autoUpload.getAsBoolean()));
    }

    /**
     * Reads unread JPEGs, or the newest one, and attempts upload only when the value is true.
     */
    public void readLatest(boolean autoUploadForThisAction) {
        if (closed.get()) {
            return;
        }
        long expectedGeneration = generation.get();
        submit(() -> readLatestInternal(expectedGeneration, autoUploadForThisAction));
    }

    /**
     * Runs on the caller's thread. Turning watching off resets catch-up and cancels the poll;
     * turning it on restarts polling only while LISTENING.
     */
    public void setWatching(boolean watching) {
        if (closed.get()) {
            return;
        }
        this.watching = watching;
        if (!watching) {
            resetEventCatchUp();
            cancelPoll();
        } else if (state == State.LISTENING) {
            schedulePoll(generation.get(), nextPollDelay());
        }
    }

    /** Invalidates queued work and releases the camera session without closing shared executors. */
    public void disconnect() {
        disconnectInternal(false);
    }

    /** Closes the session and shuts down owned workers; later calls do nothing. */
    @Override
    public void close() {
        // disconnectInternal returns false once closed, so the shutdowns below happen on the first
        // close only. Tasks left in the executor queue still run but return at once because closed
        // is set.
        if (!disconnectInternal(true)) {
            return;
        }
        if (ownsScheduler) {
            scheduler.close();
        }
        if (ownsExecutor) {
            cameraExecutor.shutdown();
        }
    }

    /**
     * Closes and returns a latch completed after the driver close has finished and this
     * coordinator no longer owns any driver work.
     */
    public CompletionStage<Void> closeAsync() {
        // Repeated calls return the same future.
        close();
        return closeCompletion;
    }

    /**
     * These helpers run the step on the camera executor and wait up to ten seconds, rethrowing the
     * step's own exception.
     */
    void connectSynchronouslyForTest() throws Exception {
        long expectedGeneration = prepareExplicitConnect();
        runSynchronously(() -> beginExplicitConnect(expectedGeneration));
    }

    void pollOnceForTest() throws Exception {
        long expectedGeneration = generation.get();
        runSynchronously(() -> pollOnce(expectedGeneration));
    }

    void readLatestSynchronouslyForTest() throws Exception {
        long expectedGeneration = generation.get();
        runSynchronously(() -> readLatestInternal(expectedGeneration, autoUpload.getAsBoolean()));
    }

    void readLatestSynchronouslyForTest(boolean autoUploadForThisAction) throws Exception {
        long expectedGeneration = generation.get();
        runSynchronously(() ->
                readLatestInternal(expectedGeneration, autoUploadForThisAction));
    }

    int trackedScheduleCountForTest() {
        synchronized (scheduleMonitor) {
            return scheduledTasks.size();
        }
    }

    private long prepareExplicitConnect() {
        long prepared;
        synchronized (lifecycleMonitor) {
            // After close the generation is returned unchanged, so beginExplicitConnect's
            // isCurrent check fails and nothing is queued.
            if (closed.get()) {
                return generation.get();
            }
            prepared = generation.incrementAndGet();
        }
        cancelAllScheduled();
        return prepared;
    }

    /**
     * Starts a fresh session: it waits for any previous driver close, resets all per-session
     * state, opens a new driver, builds the baseline and then starts events and polling. A failure
     * is routed by the phase reached.
     */
    private void beginExplicitConnect(long expectedGeneration) {
        if (!isCurrent(expectedGeneration)) {
            return;
        }
        if (deferConnectUntilClose(expectedGeneration)) {
            return;
        }
        // Only roll back after this generation proves it still owns the coordinator.
        closeCurrentDriver();
        // All session state is cleared, including completedHandles; the baseline below rebuilds it
        // from the checkpoint or from the current listing.
        completedHandles.clear();
        pendingHandles.clear();
        visibleHandles.clear();
        objectAttempts.clear();
        pendingUnsupported.clear();
        recentJpegs.clear();
        standardEventsConfirmed = false;
        polledEventsActive = false;
        resetEventCatchUp();
        lastHandleScanAtMillis = 0L;
        reconnectUsed = false;
        busyBackoffIndex = 0;
        if (!publishIfCurrent(expectedGeneration, State.CONNECTING, null)) {
            return;
        }
        // Tracks the step that failed. Example: a busy error from listObjectHandles reports
        // BASELINE, so the retry reuses the open driver instead of reopening it.
        Operation phase = Operation.CONNECT;
        try {
            if (!openFreshDriver(expectedGeneration)) {
                return;
            }
            if (!publishIfCurrent(expectedGeneration, State.BUILDING_BASELINE, null)) {
                return;
            }
            phase = Operation.BASELINE;
            List<Integer> baseline = currentDriver.driver.listObjectHandles();
            if (!isCurrent(expectedGeneration)) {
                return;
            }
            establishBaseline(expectedGeneration, baseline);
            // LISTENING is published before schedulePoll because schedulePoll drops the poll in
            // any other state.
            publishIfCurrent(expectedGeneration, State.LISTENING, null);
            startEventMonitor(expectedGeneration);
            schedulePoll(expectedGeneration, nextPollDelay());
        } catch (IOException failure) {
            handleSessionFailure(expectedGeneration, failure, phase);
        } catch (RuntimeException | Error failure) {
            enterError(expectedGeneration, failure);
        }
    }

    /**
     * Records all current handles, then imports only the newest existing JPEG found among the
     * newest few handles.
     */
    private void establishBaseline(long expectedGeneration, List<Integer> baselineHandles)
            throws IOException {
        // Duplicates and null entries are removed, and listing order is kept.
        Set<Integer> baseline = normalizedHandles(baselineHandles);
        lastHandleScanAtMillis = clock.millis();
        Set<Integer> recovered = baselineCheckpoint.load();
        if (recovered != null) {
            // Preserve only durable decisions; photos taken after the last checkpoint must be imported.
            completedHandles.clear();
            // Example: baseline {10, 11, 12} with a recovered set {10, 11, 99} gives completed
            // {10, 11}; handle 12 goes through acceptDiscoveredHandle and 99 is dropped.
            for (Integer handle : baseline) {
                if (recovered.contains(handle)) {
                    completedHandles.add(handle);
                }
            }
            visibleHandles.clear();
            visibleHandles.addAll(baseline);
            // The trimmed set is saved at once, so handles that are no longer on the camera leave
            // the checkpoint.
            saveBaselineCheckpoint();
            // Handles not yet recorded are processed now instead of waiting for the next scan.
            for (Integer handle : baseline) {
                if (!isCurrent(expectedGeneration)) {
                    return;
                }
                // Each unrecorded handle gets its first metadata read right away; further
                // stability reads are scheduled retries.
                acceptDiscoveredHandle(expectedGeneration, handle);
            }
            return;
        }
        // An absent checkpoint deliberately seals the pre-existing backlog as read.
        completedHandles.addAll(baseline);
        visibleHandles.clear();
        visibleHandles.addAll(baseline);
        saveBaselineCheckpoint();
        CameraObjectMetadata newest = null;
        try {
            // The chosen photo's handle stays completed whatever the import outcome, so it is
            // never retried or offered to the listener.
            newest = currentDriver.driver.findLatestJpeg(
                    new ArrayList<>(baseline), BASELINE_PREVIEW_METADATA_READ_LIMIT);
        } catch (IOException ignored) {
            // Startup must not be blocked by preview metadata. The candidate remains sealed.
        }
        if (newest != null) {
            try {
                // Imported without upload, and only while this generation is current.
                pipeline.importNewPhoto(currentDriver.driver, newest, false,
                        importGate(expectedGeneration));
            } catch (CameraPhotoPipeline.PhotoRejectedException ignored) {
                // An unsupported startup photo remains sealed.
            }
        }
    }

    /**
     * Each run does one of three things: a catch-up scan, a polled-event read with an occasional
     * health scan, or a plain handle scan. It always schedules its own successor unless the
     * session failed.
     */
    private void pollOnce(long expectedGeneration) {
        if (!isCurrent(expectedGeneration) || currentDriver == null || state != State.LISTENING) {
            return;
        }
        try {
            // An active catch-up takes precedence over polled events, and its scan result feeds
            // the quiet-scan count.
            if (eventCatchUpNextDelayIndex >= 0
                    && currentDriver.driver.requiresEventCatchUp()) {
                int discovered = scanCurrentHandles(expectedGeneration);
                busyBackoffIndex = 0;
                continueEventCatchUp(expectedGeneration, discovered);
                return;
            }
            if (polledEventsActive) {
                try {
                    processPolledEvents(expectedGeneration,
                            currentDriver.driver.pollEvents());
                } catch (PtpException failure) {
                    // Response code 0x2005 turns polled events off and switches to handle scans
                    // every FALLBACK_SCAN_INTERVAL_MS; other PTP failures go to the outer handler.
                    if (failure.responseCode() == 0x2005) {
                        // The mode is downgraded but the active session remains usable.
                        polledEventsActive = false;
                        notifyEventMonitor(expectedGeneration, EventMonitorState.FALLBACK);
                        schedulePoll(expectedGeneration, FALLBACK_SCAN_INTERVAL_MS);
                        return;
                    }
                    throw failure;
                }
                // Example: last scan at 10,000 ms and now 40,000 ms gives 30,000 < 60,000, so only
                // events are polled again in 1,000 ms; from 70,000 ms the code falls through to a
                // full scan.
                if (clock.millis() - lastHandleScanAtMillis
                        < POLLED_EVENT_HEALTH_SCAN_INTERVAL_MS) {
                    busyBackoffIndex = 0;
                    schedulePoll(expectedGeneration, POLLED_EVENT_INTERVAL_MS);
                    return;
                }
            }
            scanCurrentHandles(expectedGeneration);
            busyBackoffIndex = 0;
            // After a plain scan the delay follows the event mode: 1,000, 60,000 or 3,000 ms.
            schedulePoll(expectedGeneration, nextPollDelay());
        } catch (IOException failure) {
            // Busy polls back off through the session index; every other kind is reclassified and
            // handled by handleSessionFailure.
            FailureKind kind = failureClassifier.classify(failure, Operation.POLL);
            if (kind == FailureKind.DEVICE_BUSY) {
                schedulePoll(expectedGeneration, nextBusyDelay());
            } else {
                handleSessionFailure(expectedGeneration, failure, Operation.POLL);
            }
        } catch (RuntimeException | Error failure) {
            enterError(expectedGeneration, failure);
        }
    }

    /**
     * A null list is ignored, and only OBJECT_ADDED events with a non-zero handle are acted on.
     */
    private void processPolledEvents(long expectedGeneration, List<CameraEvent> events) {
        if (events == null) {
            return;
        }
        for (CameraEvent event : events) {
            if (!isCurrent(expectedGeneration)) {
                return;
            }
            if (event != null && event.type() == CameraEvent.Type.OBJECT_ADDED
                    && event.objectHandle() != 0) {
                acceptDiscoveredHandle(expectedGeneration, event.objectHandle());
            }
        }
    }

    /**
     * Lists all handles, forgets deleted ones, then accepts every new handle and returns how many
     * were new; catch-up uses that count to decide whether a scan was quiet.
     */
    private int scanCurrentHandles(long expectedGeneration) throws IOException {
        List<Integer> handles = currentDriver.driver.listObjectHandles();
        lastHandleScanAtMillis = clock.millis();
        // Duplicate handles must not look like an announcement omitted from the event stream.
        Set<Integer> currentHandles = normalizedHandles(handles);
        // A listed handle that is neither completed nor pending while standard events were trusted
        // means the stream missed it, so events are dropped and the next poll uses the fallback
        // interval; drivers needing catch-up scans are exempt.
        if (standardEventsConfirmed && containsUnannouncedHandle(currentHandles)
                && !currentDriver.driver.requiresEventCatchUp()) {
            fallBackFromStandardEvents(expectedGeneration, currentDriver);
        }
        // Deleted handles are forgotten before the loop, so a reused handle number is treated as
        // new.
        reconcileVisibleHandles(currentHandles);
        int discovered = 0;
        for (Integer handle : currentHandles) {
            if (!isCurrent(expectedGeneration)) {
                return discovered;
            }
            if (acceptDiscoveredHandle(expectedGeneration, handle)) {
                discovered++;
            }
        }
        return discovered;
    }

    /**
     * Returns false for a completed or already pending handle. Otherwise it starts an attempt
     * whose window begins now and does the first metadata read on the calling executor task.
     */
    private boolean acceptDiscoveredHandle(long expectedGeneration, int handle) {
        if (completedHandles.contains(handle) || !pendingHandles.add(handle)) {
            return false;
        }
        ObjectAttempt attempt = new ObjectAttempt(
                handle, clock.millis(), timingProfile);
        objectAttempts.put(handle, attempt);
        readObjectInfoUntilStable(expectedGeneration, attempt);
        return true;
    }

    /**
     * An object is imported only after two consecutive reads return equal signatures. Example: a
     * read of 4,000,000 bytes stores the signature and retries after objectRetryMillis, and an
     * equal second read imports it. Null metadata or size zero retries without storing a
     * signature.
     */
    private void readObjectInfoUntilStable(long expectedGeneration, ObjectAttempt attempt) {
        if (!isCurrent(expectedGeneration) || !pendingHandles.contains(attempt.handle)
                || currentDriver == null) {
            return;
        }
        // Once the stability window has passed since discovery the attempt is dropped without
        // completing the handle, so the next scan starts it again with a fresh window.
        if (clock.millis() - attempt.startedAtMillis >= timingProfile.objectStabilityWindowMillis()) {
            abandonTransientObject(attempt.handle);
            return;
        }
        try {
            CameraObjectMetadata metadata = currentDriver.driver.readObjectInfo(attempt.handle);
            if (metadata == null || metadata.objectSize() == 0L) {
                scheduleObjectRetry(expectedGeneration, attempt, timingProfile.objectRetryMillis());
                return;
            }
            ObjectSignature signature = new ObjectSignature(metadata);
            if (signature.equals(attempt.lastSignature)) {
                processStableObject(expectedGeneration, attempt, metadata);
                return;
            }
            attempt.lastSignature = signature;
            scheduleObjectRetry(expectedGeneration, attempt, timingProfile.objectRetryMillis());
        } catch (IOException failure) {
            FailureKind kind = failureClassifier.classify(failure, Operation.READ_OBJECT_INFO);
            // Busy errors here use the attempt's own backoff index, so one slow object does not
            // lengthen the session's poll backoff.
            if (kind == FailureKind.DEVICE_BUSY || kind == FailureKind.RETRY_OBJECT) {
                long delay = kind == FailureKind.DEVICE_BUSY
                        ? attempt.nextBusyDelay() : timingProfile.objectRetryMillis();
                scheduleObjectRetry(expectedGeneration, attempt, delay);
            } else if (kind == FailureKind.OBJECT_TERMINAL) {
                // The advertised handle disappeared before its metadata became downloadable.
                completeObject(attempt.handle);
            } else {
                handleSessionFailure(expectedGeneration, failure, Operation.READ_OBJECT_INFO);
            }
        } catch (RuntimeException | Error failure) {
            enterError(expectedGeneration, failure);
        }
    }

    /**
     * Publishes DOWNLOADING, imports through the pipeline, and restores LISTENING. IMPORTED,
     * DUPLICATE and UNSUPPORTED complete the handle. An imported JPEG is recorded for raw pairing,
     * and an unsupported photo's notice is deferred.
     */
    private void processStableObject(long expectedGeneration, ObjectAttempt attempt,
                                     CameraObjectMetadata metadata) {
        if (!isCurrent(expectedGeneration)) {
            return;
        }
        if (!publishIfCurrent(expectedGeneration, State.DOWNLOADING, null)) {
            return;
        }
        try {
            CameraPhotoPipeline.Result result = pipeline.importNewPhoto(
                    currentDriver.driver, metadata, autoUpload.getAsBoolean(),
                    importGate(expectedGeneration));
            CameraPhotoPipeline.Status status = result.status();
            if (status == CameraPhotoPipeline.Status.IMPORTED
                    || status == CameraPhotoPipeline.Status.DUPLICATE
                    || status == CameraPhotoPipeline.Status.UNSUPPORTED) {
                completeObject(attempt.handle);
            }
            // The follow-up work runs only if this generation still holds the session after the
            // import.
            boolean listening = publishIfCurrent(expectedGeneration, State.LISTENING, null);
            if (listening && status == CameraPhotoPipeline.Status.UNSUPPORTED) {
                deferUnsupportedPhoto(expectedGeneration, metadata);
            } else if (listening && (status == CameraPhotoPipeline.Status.IMPORTED
                    || status == CameraPhotoPipeline.Status.DUPLICATE)) {
                observeJpeg(metadata);
            }
        } catch (IOException failure) {
            FailureKind kind = failureClassifier.classify(failure, Operation.DOWNLOAD);
            // LISTENING is restored before the retry is scheduled, because the retry and any poll
            // need that state.
            if (kind == FailureKind.DEVICE_BUSY || kind == FailureKind.RETRY_OBJECT) {
                publishIfCurrent(expectedGeneration, State.LISTENING, null);
                long delay = kind == FailureKind.DEVICE_BUSY
                        ? attempt.nextBusyDelay() : timingProfile.objectRetryMillis();
                scheduleObjectRetry(expectedGeneration, attempt, delay);
            } else if (kind == FailureKind.OBJECT_TERMINAL) {
                completeObject(attempt.handle);
                publishIfCurrent(expectedGeneration, State.LISTENING, null);
            } else {
                handleSessionFailure(expectedGeneration, failure, Operation.DOWNLOAD);
            }
        } catch (RuntimeException | Error failure) {
            enterError(expectedGeneration, failure);
        }
    }

    /**
     * completedHandles is copied before the read, so handles completed during this read do not
     * change which ones count as already read.
     */
    private void readLatestInternal(long expectedGeneration, boolean autoUploadForThisAction) {
        if (!isCurrent(expectedGeneration) || currentDriver == null || state != State.LISTENING) {
            return;
        }
        try {
            List<Integer> handles = currentDriver.driver.listObjectHandles();
            resumeExplicitRead(expectedGeneration, handles,
                    new HashSet<>(completedHandles), autoUploadForThisAction);
            publishIfCurrent(expectedGeneration, State.LISTENING, null);
        } catch (IOException failure) {
            // A rejected photo only returns the session to LISTENING and causes no reconnect.
            if (failure instanceof CameraPhotoPipeline.PhotoRejectedException) {
                publishIfCurrent(expectedGeneration, State.LISTENING, null);
            } else {
                // The per-action upload choice is passed on so a busy retry or reconnect repeats
                // the same choice.
                handleSessionFailure(expectedGeneration, failure, Operation.READ_LATEST,
                        autoUploadForThisAction);
            }
        } catch (RuntimeException | Error failure) {
            enterError(expectedGeneration, failure);
        }
    }

    private void handleSessionFailure(long expectedGeneration, IOException failure,
                                      Operation operation) {
        handleSessionFailure(expectedGeneration, failure, operation, false);
    }

    /**
     * Busy failures reschedule only connect, baseline and explicit reads. A recoverable failure
     * gets one reconnect, and anything else, or a second recoverable failure, ends in ERROR.
     */
    private void handleSessionFailure(long expectedGeneration, IOException failure,
                                      Operation operation, boolean autoUploadForExplicitRead) {
        if (!isCurrent(expectedGeneration)) {
            return;
        }
        FailureKind kind = failureClassifier.classify(failure, operation);
        if (kind == FailureKind.DEVICE_BUSY) {
            if (operation == Operation.CONNECT || operation == Operation.BASELINE) {
                boolean retryOpen = operation == Operation.CONNECT;
                schedule(expectedGeneration, nextBusyDelay(),
                        () -> retryConnectionAfterBusy(expectedGeneration, retryOpen));
            } else if (operation == Operation.READ_LATEST) {
                publishIfCurrent(expectedGeneration, State.LISTENING, null);
                schedule(expectedGeneration, nextBusyDelay(),
                        () -> readLatestInternal(expectedGeneration, autoUploadForExplicitRead));
            }
            return;
        }
        // Pending signatures, and for explicit reads the completed set, are captured before the
        // driver is closed, because the reconnect resets both.
        if (kind == FailureKind.RECOVERABLE_SESSION && !reconnectUsed) {
            List<ObjectSignature> pendingRecovery = snapshotPendingSignatures();
            Set<Integer> completedBeforeExplicitReconnect =
                    operation == Operation.READ_LATEST ? new HashSet<>(completedHandles) : null;
            // Set before the reconnect starts, so any later recoverable failure in this session
            // goes straight to ERROR.
            reconnectUsed = true;
            if (!publishIfCurrent(expectedGeneration, State.RECONNECTING, failure)) {
                return;
            }
            // The old driver is closed on this executor thread before a new one is created.
            closeCurrentDriver();
            try {
                if (!openFreshDriver(expectedGeneration)) {
                    return;
                }
                boolean initialBaseline = operation == Operation.CONNECT
                        || operation == Operation.BASELINE;
                if (initialBaseline
                        && !publishIfCurrent(expectedGeneration, State.BUILDING_BASELINE, null)) {
                    return;
                }
                List<Integer> current = currentDriver.driver.listObjectHandles();
                if (!isCurrent(expectedGeneration)) {
                    return;
                }
                if (initialBaseline) {
                    establishBaseline(expectedGeneration, current);
                } else if (operation == Operation.READ_LATEST) {
                    // Every current handle is sealed first. The explicit read then uses the
                    // pre-reconnect completed set, so photos unread before the failure are still
                    // imported.
                    resetSessionHandleBaseline(current);
                    resumeExplicitRead(expectedGeneration, current,
                            completedBeforeExplicitReconnect, autoUploadForExplicitRead);
                } else {
                    // Every current handle is sealed, then only handles whose metadata matches a
                    // pre-reconnect pending signature are re-queued. A handle that was not pending
                    // stays sealed.
                    resetSessionHandleBaseline(current);
                    recoverPendingAfterReconnect(expectedGeneration, current,
                            pendingRecovery);
                }
                busyBackoffIndex = 0;
                publishIfCurrent(expectedGeneration, State.LISTENING, null);
                startEventMonitor(expectedGeneration);
                schedulePoll(expectedGeneration, nextPollDelay());
            } catch (IOException reconnectFailure) {
                enterError(expectedGeneration, reconnectFailure);
            } catch (RuntimeException | Error reconnectFailure) {
                enterError(expectedGeneration, reconnectFailure);
            }
            return;
        }
        // Reached by FATAL_SESSION, OBJECT_TERMINAL, RETRY_OBJECT, or a recoverable failure after
        // the one reconnect was used.
        enterError(expectedGeneration, failure);
    }

    /**
     * Imports the newest JPEG through importExplicitly even if its handle is already completed,
     * then marks it completed.
     */
    private void resumeExplicitLatest(long expectedGeneration, List<Integer> handles,
                                      boolean autoUploadForThisAction) throws IOException {
        CameraObjectMetadata newest =
                currentDriver.driver.findLatestJpeg(handles, MANUAL_LATEST_METADATA_READ_LIMIT);
        if (newest == null) {
            return;
        }
        if (!publishIfCurrent(expectedGeneration, State.DOWNLOADING, null)) {
            return;
        }
        try {
            pipeline.importExplicitly(currentDriver.driver, newest, autoUploadForThisAction,
                    importGate(expectedGeneration));
            completedHandles.add(newest.handle());
        } catch (CameraPhotoPipeline.PhotoRejectedException failure) {
            // A selected unsupported or invalid photo is terminally given up for this read.
        }
    }

    /**
     * Re-queues handles whose current metadata matches a signature that was pending before the
     * reconnect, reading at most a bounded number of the newest handles.
     */
    private void recoverPendingAfterReconnect(long expectedGeneration, List<Integer> handles,
                                              List<ObjectSignature> pendingSignatures) {
        if (pendingSignatures == null || pendingSignatures.isEmpty()) {
            return;
        }
        // The set removes duplicate signatures, and removing a matched signature lets each
        // pre-reconnect object claim at most one handle.
        Set<ObjectSignature> remaining = new LinkedHashSet<>(pendingSignatures);
        List<Integer> ordered = new ArrayList<>(normalizedHandles(handles));
        // Descending unsigned order checks the highest handles first; for example 0x80000001 sorts
        // ahead of 5.
        ordered.sort((left, right) -> Integer.compareUnsigned(right, left));
        int reads = 0;
        for (Integer handle : ordered) {
            // reads is incremented before the comparison, so at most 64 metadata reads happen; the
            // sixty-fifth handle ends the loop.
            if (remaining.isEmpty() || reads++ >= RECONNECT_RECOVERY_METADATA_READ_LIMIT) {
                break;
            }
            try {
                CameraObjectMetadata metadata = currentDriver.driver.readObjectInfo(handle);
                if (metadata == null) {
                    continue;
                }
                ObjectSignature signature = new ObjectSignature(metadata);
                if (!remaining.remove(signature)) {
                    continue;
                }
                // The reset sealed this handle, so it is unsealed. The stored signature lets a
                // single matching retry read import it, within a new stability window.
                completedHandles.remove(handle);
                pendingHandles.add(handle);
                ObjectAttempt attempt = new ObjectAttempt(
                        handle, clock.millis(), timingProfile);
                attempt.lastSignature = signature;
                objectAttempts.put(handle, attempt);
                scheduleObjectRetry(expectedGeneration, attempt, timingProfile.objectRetryMillis());
            } catch (IOException ignored) {
                // An unreadable handle is skipped.
            }
        }
    }

    /**
     * Imports unread JPEGs from oldest to newest. When no handle is left unread, it falls back to
     * reimporting the newest JPEG.
     */
    private void resumeExplicitRead(long expectedGeneration, List<Integer> handles,
                                    Set<Integer> alreadyCompleted,
                                    boolean autoUploadForThisAction) throws IOException {
        Set<Integer> completedBeforeRead =
                alreadyCompleted == null ? new HashSet<>() : alreadyCompleted;
        List<CameraObjectMetadata> unreadJpegs = new ArrayList<>();
        for (Integer handle : normalizedHandles(handles)) {
            // Handles completed before the read or still pending in the automatic path are not
            // read again.
            if (completedBeforeRead.contains(handle) || pendingHandles.contains(handle)) {
                continue;
            }
            CameraObjectMetadata metadata;
            try {
                metadata = currentDriver.driver.readObjectInfo(handle);
            } catch (PtpException failure) {
                // Response code 0x2009 skips only this handle; any other PTP failure aborts the
                // read and goes to handleSessionFailure.
                if (failure.responseCode() == 0x2009) {
                    continue;
                }
                throw failure;
            }
            if (metadata == null || metadata.objectSize() == 0L) {
                continue;
            }
            // Non-JPEG objects are completed here, so a later explicit read does not count them as
            // unread.
            if (!metadata.isJpeg()) {
                completedHandles.add(handle);
                continue;
            }
            unreadJpegs.add(metadata);
        }
        // Example: listing {1, 2, 3} with snapshot {1, 2}. If handle 3 is not a JPEG it was
        // completed above, nothing is unread, and the newest JPEG is reimported. If handle 3
        // reports size zero it stays unread and nothing is imported.
        if (unreadJpegs.isEmpty()) {
            boolean hasUnreadHandle = false;
            for (Integer handle : normalizedHandles(handles)) {
                if (!completedBeforeRead.contains(handle) && !completedHandles.contains(handle)) {
                    hasUnreadHandle = true;
                    break;
                }
            }
            if (!hasUnreadHandle) {
                resumeExplicitLatest(expectedGeneration, handles, autoUploadForThisAction);
            }
            return;
        }
        // Oldest modification time first, with unsigned handle order as a tie-break, so photos are
        // imported in shooting order.
        unreadJpegs.sort((left, right) -> {
            int timeOrder = Long.compare(
                    left.dateModifiedMillis(), right.dateModifiedMillis());
            return timeOrder != 0
                    ? timeOrder
                    : Integer.compareUnsigned(left.handle(), right.handle());
        });
        if (!publishIfCurrent(expectedGeneration, State.DOWNLOADING, null)) {
            return;
        }
        for (CameraObjectMetadata metadata : unreadJpegs) {
            if (!isCurrent(expectedGeneration)) {
                return;
            }
            try {
                CameraPhotoPipeline.Result result =
                        pipeline.importNewPhoto(currentDriver.driver, metadata,
                        autoUploadForThisAction, importGate(expectedGeneration));
                if (result.status() == CameraPhotoPipeline.Status.IMPORTED
                        || result.status() == CameraPhotoPipeline.Status.DUPLICATE
                        || result.status() == CameraPhotoPipeline.Status.UNSUPPORTED) {
                    completeObject(metadata.handle());
                }
                if (result.status() == CameraPhotoPipeline.Status.IMPORTED
                        || result.status() == CameraPhotoPipeline.Status.DUPLICATE) {
                    observeJpeg(metadata);
                }
            } catch (CameraPhotoPipeline.PhotoRejectedException failure) {
                // A rejected photo is skipped; the remaining unread photos are still imported.
            }
        }
    }

    /**
     * retryOpen is true when opening itself was busy, so the same driver is opened again instead
     * of a new one being created.
     */
    private void retryConnectionAfterBusy(long expectedGeneration, boolean retryOpen) {
        if (!isCurrent(expectedGeneration) || currentDriver == null) {
            return;
        }
        Operation phase = retryOpen ? Operation.CONNECT : Operation.BASELINE;
        try {
            if (retryOpen) {
                currentDriver.driver.open();
            }
            if (!publishIfCurrent(expectedGeneration, State.BUILDING_BASELINE, null)) {
                return;
            }
            phase = Operation.BASELINE;
            List<Integer> baseline = currentDriver.driver.listObjectHandles();
            if (!isCurrent(expectedGeneration)) {
                return;
            }
            establishBaseline(expectedGeneration, baseline);
            busyBackoffIndex = 0;
            publishIfCurrent(expectedGeneration, State.LISTENING, null);
            startEventMonitor(expectedGeneration);
            schedulePoll(expectedGeneration, nextPollDelay());
        } catch (IOException failure) {
            handleSessionFailure(expectedGeneration, failure, phase);
        } catch (RuntimeException | Error failure) {
            enterError(expectedGeneration, failure);
        }
    }

    /**
     * Creates and opens a new driver for this generation. It returns false when the generation
     * became stale, either before creation or while the provider ran.
     */
    private boolean openFreshDriver(long expectedGeneration) throws IOException {
        synchronized (lifecycleMonitor) {
            if (closed.get() || generation.get() != expectedGeneration) {
                return false;
            }
            // Counted before create so close completion cannot fire while the provider is still
            // running.
            ownershipOperations++;
        }
        PtpCameraDriver fresh;
        try {
            fresh = Objects.requireNonNull(driverProvider.create(), "DriverProvider returned null");
        } catch (Throwable failure) {
            finishOwnershipOperation();
            throw failure;
        }
        try {
            DriverHolder holder = new DriverHolder(fresh, expectedGeneration);
            boolean obsolete;
            // If the generation changed during create, the holder is recorded as pending and
            // closed on its own thread without ever being opened.
            synchronized (lifecycleMonitor) {
                obsolete = closed.get() || generation.get() != expectedGeneration;
                if (obsolete) {
                    pendingAsyncClose = holder;
                } else {
                    currentDriver = holder;
                }
            }
            if (obsolete) {
                holder.closeAsync();
                return false;
            }
            // Opened outside the lock. If open throws, currentDriver already holds the driver, so
            // the error paths close it.
            fresh.open();
            return true;
        } finally {
            finishOwnershipOperation();
        }
    }

    /**
     * Subscribes to standard events. Callbacks capture this holder and are re-submitted to the
     * executor, where events from a replaced driver are ignored.
     */
    private void startStandardEventProbe(long expectedGeneration) {
        DriverHolder holder = currentDriver;
        standardEventsConfirmed = false;
        if (!isCurrent(expectedGeneration) || holder == null) {
            return;
        }
        if (!holder.driver.supportsStandardEvents()) {
            notifyEventMonitor(expectedGeneration, EventMonitorState.UNAVAILABLE);
            return;
        }
        try {
            PtpEventSource.Subscription subscription =
                    holder.driver.subscribeStandardEvents(new PtpEventSource.Listener() {
                        @Override
                        public void onEvent(PtpEvent event) {
                            submit(() -> handleStandardEvent(
                                    expectedGeneration, holder, event));
                        }

                        @Override
                        public void onFailure(IOException failure) {
                            submit(() -> handleStandardEventFailure(expectedGeneration, holder));
                        }
                    });
            // Installation fails if the holder was closed meanwhile or already has a subscription;
            // the new subscription is then closed here.
            if (!holder.installEventSubscription(subscription)) {
                subscription.close();
                return;
            }
            standardEventsConfirmed = true;
            notifyEventMonitor(expectedGeneration, EventMonitorState.ACTIVE);
        } catch (IOException | RuntimeException failure) {
            holder.closeEventSubscription();
            notifyEventMonitor(expectedGeneration, EventMonitorState.FALLBACK);
        }
    }

    /**
     * Polled events take precedence over a standard subscription. Flags and catch-up are reset
     * first, so nextPollDelay falls back to 3,000 ms until a source is confirmed.
     */
    private void startEventMonitor(long expectedGeneration) {
        DriverHolder holder = currentDriver;
        standardEventsConfirmed = false;
        polledEventsActive = false;
        resetEventCatchUp();
        if (!isCurrent(expectedGeneration) || holder == null) {
            return;
        }
        if (holder.driver.supportsPolledEvents()) {
            holder.closeEventSubscription();
            polledEventsActive = true;
            notifyEventMonitor(expectedGeneration, EventMonitorState.ACTIVE);
            return;
        }
        startStandardEventProbe(expectedGeneration);
    }

    /**
     * Accepts the handle from an ObjectAdded event with a non-zero parameter. It then starts a
     * catch-up or pushes the next health scan back by a full interval.
     */
    private void handleStandardEvent(long expectedGeneration, DriverHolder holder, PtpEvent event) {
        if (!isCurrentDriver(expectedGeneration, holder) || !watching || event == null
                || !holder.hasEventSubscription()) {
            return;
        }
        // 0x4002 is the standard PTP ObjectAdded event.
        if (event.code() == 0x4002
                && event.parameterCount() != 0 && event.parameter(0) != 0) {
            boolean firstConfirmedEvent = !standardEventsConfirmed;
            standardEventsConfirmed = true;
            if (firstConfirmedEvent) {
                notifyEventMonitor(expectedGeneration, EventMonitorState.ACTIVE);
            }
            acceptDiscoveredHandle(expectedGeneration, event.parameter(0));
            if (holder.driver.requiresEventCatchUp()) {
                beginEventCatchUp(expectedGeneration);
            } else {
                schedulePoll(expectedGeneration, nextPollDelay());
            }
        }
    }

    /**
     * A subscription failure on the current driver drops events and scans again in 3,000 ms.
     */
    private void handleStandardEventFailure(long expectedGeneration, DriverHolder holder) {
        if (!isCurrentDriver(expectedGeneration, holder)) {
            return;
        }
        fallBackFromStandardEvents(expectedGeneration, holder);
        schedulePoll(expectedGeneration, FALLBACK_SCAN_INTERVAL_MS);
    }

    private void fallBackFromStandardEvents(long expectedGeneration, DriverHolder holder) {
        standardEventsConfirmed = false;
        resetEventCatchUp();
        // Closing the subscription makes hasEventSubscription false, so events still queued for
        // this holder are ignored.
        holder.closeEventSubscription();
        notifyEventMonitor(expectedGeneration, EventMonitorState.FALLBACK);
    }

    /**
     * Each new ObjectAdded event restarts the catch-up from the first 250 ms delay with zeroed
     * counters.
     */
    private void beginEventCatchUp(long expectedGeneration) {
        eventCatchUpNextDelayIndex = 0;
        eventCatchUpScanCount = 0;
        eventCatchUpQuietScanCount = 0;
        scheduleNextEventCatchUp(expectedGeneration);
    }

    private void continueEventCatchUp(long expectedGeneration, int discovered) {
        eventCatchUpScanCount++;
        // Example: scans finding 1, 0, 0, 0 give quiet counts 0, 1, 2, 3 and end after the fourth
        // scan; scans that keep finding objects end when all ten delays are used.
        eventCatchUpQuietScanCount = discovered == 0 ? eventCatchUpQuietScanCount + 1 : 0;
        boolean quietAfterMinimum =
                eventCatchUpScanCount >= EVENT_CATCH_UP_MINIMUM_SCANS
                        && eventCatchUpQuietScanCount >= EVENT_CATCH_UP_QUIET_SCANS;
        if (quietAfterMinimum
                || eventCatchUpNextDelayIndex >= EVENT_CATCH_UP_DELAYS_MS.length) {
            resetEventCatchUp();
            schedulePoll(expectedGeneration, nextPollDelay());
            return;
        }
        scheduleNextEventCatchUp(expectedGeneration);
    }

    private void scheduleNextEventCatchUp(long expectedGeneration) {
        // Catch-up stops and resets when the session is stale, not watching, not LISTENING, or out
        // of delays.
        if (!isCurrent(expectedGeneration) || !watching || state != State.LISTENING
                || eventCatchUpNextDelayIndex < 0
                || eventCatchUpNextDelayIndex >= EVENT_CATCH_UP_DELAYS_MS.length) {
            resetEventCatchUp();
            return;
        }
        long delay = EVENT_CATCH_UP_DELAYS_MS[eventCatchUpNextDelayIndex++];
        schedulePoll(expectedGeneration, delay);
    }

    private void resetEventCatchUp() {
        eventCatchUpNextDelayIndex = -1;
        eventCatchUpScanCount = 0;
        eventCatchUpQuietScanCount = 0;
    }

    private boolean isCurrentDriver(long expectedGeneration, DriverHolder holder) {
        return isCurrent(expectedGeneration) && currentDriver == holder;
    }

    private boolean containsUnannouncedHandle(Set<Integer> handles) {
        for (Integer handle : handles) {
            if (!completedHandles.contains(handle) && !pendingHandles.contains(handle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: polled events on gives 1,000 ms; otherwise confirmed standard events give 60,000
     * ms, and none give 3,000 ms.
     */
    private long nextPollDelay() {
        if (polledEventsActive) {
            return POLLED_EVENT_INTERVAL_MS;
        }
        return standardEventsConfirmed
                ? HEALTH_SCAN_INTERVAL_MS : FALLBACK_SCAN_INTERVAL_MS;
    }

    /**
     * A stale generation changes nothing. Otherwise ERROR is published first, then all scheduled
     * work is cancelled and the driver is closed on the calling thread.
     */
    private void enterError(long expectedGeneration, Throwable failure) {
        if (!publishIfCurrent(expectedGeneration, State.ERROR, failure)) {
            return;
        }
        cancelAllScheduled();
        closeCurrentDriver();
    }

    /**
     * Completion is persisted at once, so a reconnect with a checkpoint does not import the handle
     * again.
     */
    private void completeObject(int handle) {
        pendingHandles.remove(handle);
        objectAttempts.remove(handle);
        completedHandles.add(handle);
        saveBaselineCheckpoint();
    }

    /**
     * Unlike completeObject, the handle stays importable and nothing is persisted.
     */
    private void abandonTransientObject(int handle) {
        pendingHandles.remove(handle);
        objectAttempts.remove(handle);
    }

    /** Persists only durable import decisions, not transient readiness attempts. */
    private void saveBaselineCheckpoint() {
        baselineCheckpoint.save(new LinkedHashSet<>(completedHandles));
    }

    /**
     * Attempts that never read a signature, because of null metadata or size zero, cannot be
     * recognised after a reconnect.
     */
    private List<ObjectSignature> snapshotPendingSignatures() {
        Set<ObjectSignature> signatures = new LinkedHashSet<>();
        for (ObjectAttempt attempt : objectAttempts.values()) {
            if (attempt.lastSignature != null) {
                signatures.add(attempt.lastSignature);
            }
        }
        return new ArrayList<>(signatures);
    }

    /**
     * Deferred unsupported notices are cancelled before the maps are cleared, so no notice fires
     * for the old session.
     */
    private void resetSessionHandleBaseline(List<Integer> handles) {
        for (PendingUnsupported unsupported : pendingUnsupported.values()) {
            if (unsupported.notification != null) {
                unsupported.notification.cancel();
            }
        }
        Set<Integer> baseline = normalizedHandles(handles);
        lastHandleScanAtMillis = clock.millis();
        completedHandles.clear();
        completedHandles.addAll(baseline);
        pendingHandles.clear();
        objectAttempts.clear();
        pendingUnsupported.clear();
        recentJpegs.clear();
        visibleHandles.clear();
        visibleHandles.addAll(baseline);
    }

    /**
     * Example: visible {1, 2, 3} and current {2, 3, 4} forget handle 1 from completed and pending
     * state and cancel its unsupported notice; visible becomes {2, 3, 4}.
     */
    private void reconcileVisibleHandles(Set<Integer> currentHandles) {
        Set<Integer> disappeared = new HashSet<>(visibleHandles);
        disappeared.removeAll(currentHandles);
        for (Integer handle : disappeared) {
            completedHandles.remove(handle);
            abandonTransientObject(handle);
            PendingUnsupported unsupported = pendingUnsupported.remove(handle);
            if (unsupported != null && unsupported.notification != null) {
                unsupported.notification.cancel();
            }
        }
        visibleHandles.clear();
        visibleHandles.addAll(currentHandles);
    }

    /**
     * Removes nulls and duplicates and keeps first-seen order; a null list gives an empty set.
     */
    private static Set<Integer> normalizedHandles(List<Integer> handles) {
        Set<Integer> normalized = new LinkedHashSet<>();
        if (handles == null) {
            return normalized;
        }
        for (Integer handle : handles) {
            if (handle != null) {
                normalized.add(handle);
            }
        }
        return normalized;
    }

    /**
     * No notice is queued if a paired JPEG was seen within the window. Otherwise the notice fires
     * after the stability window, unless a paired JPEG or a newer entry for the same handle
     * replaces it first.
     */
    private void deferUnsupportedPhoto(long expectedGeneration, CameraObjectMetadata metadata) {
        pruneRecentJpegs();
        for (ObservedJpeg jpeg : recentJpegs) {
            if (isPair(metadata, jpeg.metadata)) {
                return;
            }
        }
        PendingUnsupported pending = new PendingUnsupported(metadata);
        pendingUnsupported.put(metadata.handle(), pending);
        pending.notification = schedule(
                expectedGeneration,
                timingProfile.objectStabilityWindowMillis(),
                () -> {
                    PendingUnsupported current = pendingUnsupported.get(metadata.handle());
                    if (current != pending) {
                        return;
                    }
                    pendingUnsupported.remove(metadata.handle());
                    notifyUnsupportedPhoto(expectedGeneration, metadata);
                });
    }

    private void observeJpeg(CameraObjectMetadata metadata) {
        pruneRecentJpegs();
        recentJpegs.add(new ObservedJpeg(metadata, clock.millis()));
        // Iterates over a copy because matching entries are removed from the map during the loop.
        for (PendingUnsupported pending : new ArrayList<>(pendingUnsupported.values())) {
            if (!isPair(pending.metadata, metadata)) {
                continue;
            }
            pendingUnsupported.remove(pending.metadata.handle());
            if (pending.notification != null) {
                pending.notification.cancel();
            }
        }
    }

    /**
     * Entries older than the stability window can no longer pair with a new unsupported photo.
     */
    private void pruneRecentJpegs() {
        long oldest = clock.millis() - timingProfile.objectStabilityWindowMillis();
        recentJpegs.removeIf(jpeg -> jpeg.observedAtMillis < oldest);
    }

    /**
     * Pairs a raw and a JPEG by stem, storage and, when both are non-zero, parent, with times
     * within the window. Example: "photo_7.raw" and "PHOTO_7.jpg" share the stem PHOTO_7; a zero
     * time on either side skips the time test.
     */
    private boolean isPair(CameraObjectMetadata raw, CameraObjectMetadata jpeg) {
        if (!normalizedStem(raw.fileName()).equals(normalizedStem(jpeg.fileName()))) {
            return false;
        }
        if (raw.storageId() != jpeg.storageId()) {
            return false;
        }
        if (raw.parentObject() != 0 && jpeg.parentObject() != 0
                && raw.parentObject() != jpeg.parentObject()) {
            return false;
        }
        long rawTime = raw.dateModifiedMillis();
        long jpegTime = jpeg.dateModifiedMillis();
        return rawTime == 0L || jpegTime == 0L
                || Math.abs(rawTime - jpegTime) <= timingProfile.objectStabilityWindowMillis();
    }

    /**
     * Only the last extension is removed, and a name whose only dot is at the start keeps its
     * whole text.
     */
    private static String normalizedStem(String fileName) {
        String normalized = fileName == null ? "" : fileName.trim().toUpperCase(Locale.ROOT);
        int dot = normalized.lastIndexOf('.');
        return dot > 0 ? normalized.substring(0, dot) : normalized;
    }

    /**
     * The profile maps the growing step index to a delay until a success resets the index.
     */
    private long nextBusyDelay() {
        return timingProfile.busyBackoffMillis(busyBackoffIndex++);
    }

    private void scheduleObjectRetry(long expectedGeneration, ObjectAttempt attempt, long delay) {
        schedule(expectedGeneration, delay, () -> readObjectInfoUntilStable(expectedGeneration, attempt));
    }

    /**
     * Cancels the old poll first so one poll is outstanding, then re-checks under the lock after
     * scheduling, because the state or generation can change in between.
     */
    private void schedulePoll(long expectedGeneration, long delayMillis) {
        if (!isCurrent(expectedGeneration) || !watching || state != State.LISTENING) {
            return;
        }
        Cancellable previous;
        synchronized (scheduleMonitor) {
            previous = pollTask;
            pollTask = null;
        }
        if (previous != null) {
            previous.cancel();
        }
        Cancellable scheduled = schedule(expectedGeneration, delayMillis,
                () -> pollOnce(expectedGeneration));
        boolean keep;
        synchronized (lifecycleMonitor) {
            keep = !closed.get() && generation.get() == expectedGeneration
                    && watching && state == State.LISTENING;
            if (keep) {
                synchronized (scheduleMonitor) {
                    pollTask = scheduled;
                }
            }
        }
        if (!keep) {
            // The state changed while scheduling; the stale poll is cancelled.
            scheduled.cancel();
        }
    }

    /**
     * Registration happens under lifecycleMonitor, so a concurrent generation change either
     * rejects the task here or finds it in scheduledTasks to cancel. The generation is checked on
     * the scheduler thread and again on the executor before the action runs.
     */
    private Cancellable schedule(long expectedGeneration, long delayMillis, Runnable action) {
        // A stale generation is cancelled before anything reaches the scheduler.
        TrackedCancellable tracked = new TrackedCancellable();
        boolean registered = false;
        synchronized (lifecycleMonitor) {
            if (!closed.get() && generation.get() == expectedGeneration) {
                synchronized (scheduleMonitor) {
                    scheduledTasks.add(tracked);
                    registered = true;
                }
            }
        }
        if (!registered) {
            tracked.cancel();
            return tracked;
        }
        try {
            Cancellable scheduled = Objects.requireNonNull(scheduler.schedule(() -> tracked.execute(() -> {
                if (!isCurrent(expectedGeneration)) {
                    return;
                }
                submit(() -> {
                    if (isCurrent(expectedGeneration)) {
                        action.run();
                    }
                });
            }), delayMillis), "Scheduler returned null");
            tracked.attach(scheduled);
        } catch (RuntimeException rejection) {
            tracked.cancel();
            // Rejection by the scheduler sends the current session to ERROR through the executor.
            if (isCurrent(expectedGeneration)) {
                submit(() -> enterError(expectedGeneration, rejection));
            }
        }
        return tracked;
    }

    private void cancelPoll() {
        Cancellable scheduled;
        synchronized (scheduleMonitor) {
            scheduled = pollTask;
            pollTask = null;
        }
        if (scheduled != null) {
            scheduled.cancel();
        }
    }

    /**
     * Tasks are copied and cleared under the lock but cancelled outside it, because cancelling
     * calls back into removeTracked.
     */
    private void cancelAllScheduled() {
        List<TrackedCancellable> toCancel;
        synchronized (scheduleMonitor) {
            toCancel = new ArrayList<>(scheduledTasks);
            scheduledTasks.clear();
            pollTask = null;
        }
        for (Cancellable task : toCancel) {
            task.cancel();
        }
    }

    private void removeTracked(TrackedCancellable tracked) {
        synchronized (scheduleMonitor) {
            scheduledTasks.remove(tracked);
            if (pollTask == tracked) {
                pollTask = null;
            }
        }
    }

    /** Returns false when an explicit close had already invalidated the session. */
    private boolean disconnectInternal(boolean closing) {
        // Completed handles are saved before the session is invalidated, because
        // beginExplicitConnect clears them on the next connect.
        saveBaselineCheckpoint();
        Publication publication;
        DriverHolder holder;
        boolean completeClose = false;
        synchronized (lifecycleMonitor) {
            if (closed.get()) {
                return false;
            }
            if (closing) {
                closed.set(true);
            }
            generation.incrementAndGet();
            // A deferred connect is abandoned, so a close finishing later does not start a new
            // session.
            deferredConnectGeneration = null;
            publication = setStateLocked(State.DISCONNECTED, null);
            // The detached driver stays tracked as a pending close until its close finishes.
            holder = currentDriver;
            currentDriver = null;
            standardEventsConfirmed = false;
            polledEventsActive = false;
            resetEventCatchUp();
            if (holder != null) {
                pendingAsyncClose = holder;
            }
            if (closing && canCompleteCloseLocked()) {
                completeClose = true;
            }
        }
        cancelAllScheduled();
        deliver(publication);
        if (holder != null) {
            // Closed on its own thread, so disconnect does not wait for the driver or the camera
            // executor.
            holder.closeAsync();
        }
        if (completeClose) {
            closeCompletion.complete(null);
        }
        return true;
    }

    /** A new explicit connection waits until the previous driver has closed. */
    private boolean deferConnectUntilClose(long expectedGeneration) {
        // Also returns true for a stale or closed generation, so the caller stops either way.
        synchronized (lifecycleMonitor) {
            if (closed.get() || generation.get() != expectedGeneration) {
                return true;
            }
            if (pendingAsyncClose == null) {
                return false;
            }
            deferredConnectGeneration = expectedGeneration;
        }
        return true;
    }

    /**
     * Releases the count taken by registerClose. Only the holder in the pendingAsyncClose slot
     * releases a deferred connect, and only if that connect is still the current generation.
     */
    private void onDriverCloseFinished(DriverHolder holder) {
        Long continuation = null;
        boolean completeClose;
        synchronized (lifecycleMonitor) {
            ownershipOperations--;
            if (pendingAsyncClose == holder) {
                pendingAsyncClose = null;
                continuation = deferredConnectGeneration;
                deferredConnectGeneration = null;
                if (closed.get() || continuation == null
                        || generation.get() != continuation) {
                    continuation = null;
                }
            }
            completeClose = canCompleteCloseLocked();
        }
        if (completeClose) {
            closeCompletion.complete(null);
        }
        if (continuation == null) {
            return;
        }
        long expectedGeneration = continuation;
        submit(() -> beginExplicitConnect(expectedGeneration));
    }

    /**
     * Closes the driver only if no newer generation has replaced the one set by
     * waitingForPermission.
     */
    private void closeIfObsolete(long expectedGeneration) {
        if (!isCurrent(expectedGeneration)) {
            return;
        }
        closeCurrentDriver();
    }

    /**
     * closeOnce runs the close on the calling thread, so the driver is closed when this returns.
     */
    private void closeCurrentDriver() {
        DriverHolder holder;
        synchronized (lifecycleMonitor) {
            holder = currentDriver;
            currentDriver = null;
            if (holder != null) {
                // Register before closeAsync can complete; close completion must include it.
                pendingAsyncClose = holder;
            }
        }
        if (holder != null) {
            holder.closeOnce();
        }
    }

    private void finishOwnershipOperation() {
        boolean completeClose;
        synchronized (lifecycleMonitor) {
            ownershipOperations--;
            completeClose = canCompleteCloseLocked();
        }
        if (completeClose) {
            closeCompletion.complete(null);
        }
    }

    /**
     * All four conditions must hold; each path that changes one of them re-checks this under the
     * lock.
     */
    private boolean canCompleteCloseLocked() {
        return closed.get() && currentDriver == null && pendingAsyncClose == null
                && ownershipOperations == 0;
    }

    private boolean isCurrent(long expectedGeneration) {
        synchronized (lifecycleMonitor) {
            return !closed.get() && generation.get() == expectedGeneration;
        }
    }

    /**
     * The pipeline action runs while lifecycleMonitor is held, so a disconnect cannot change the
     * generation mid-action; a stale gate returns null without running the action.
     */
    private CameraPhotoPipeline.ImportGate importGate(long expectedGeneration) {
        return new CameraPhotoPipeline.ImportGate() {
            @Override
            public <T> T runIfActive(CameraPhotoPipeline.Action<T> action) throws IOException {
                synchronized (lifecycleMonitor) {
                    if (closed.get() || generation.get() != expectedGeneration) {
                        return null;
                    }
                    return action.run();
                }
            }
        };
    }

    private boolean publishIfCurrent(long expectedGeneration, State next, Throwable failure) {
        Publication publication;
        synchronized (lifecycleMonitor) {
            if (closed.get() || generation.get() != expectedGeneration) {
                return false;
            }
            publication = setStateLocked(next, failure);
        }
        deliver(publication);
        return true;
    }

    /**
     * Must be called with lifecycleMonitor held; the returned sequence lets deliver tell whether
     * this state is still the newest.
     */
    private Publication setStateLocked(State next, Throwable failure) {
        state = next;
        return new Publication(++stateSequence, next, failure);
    }

    /**
     * Example: one thread publishes sequence 5, another publishes 6 and delivers it; the first
     * thread's deliver then sees 5 != 6 and drops its stale state. Holding listenerMonitor keeps
     * the check and callback in order.
     */
    private void deliver(Publication publication) {
        synchronized (listenerMonitor) {
            synchronized (lifecycleMonitor) {
                if (publication.sequence != stateSequence) {
                    return;
                }
            }
            try {
                listener.onStateChanged(publication.state, publication.failure);
            } catch (RuntimeException ignored) {
                // A broken presentation listener must not stop a camera transfer.
            } catch (Error ignored) {
                // A misbehaving listener should not cancel an otherwise healthy transfer.
            }
        }
    }

    /**
     * The generation is checked inside the listener lock, so no notice is delivered after a
     * disconnect has finished publishing.
     */
    private void notifyUnsupportedPhoto(long expectedGeneration, CameraObjectMetadata metadata) {
        synchronized (listenerMonitor) {
            if (!isCurrent(expectedGeneration)) {
                return;
            }
            try {
                listener.onUnsupportedPhoto(metadata);
            } catch (RuntimeException ignored) {
                // A presentation warning must not affect an already completed transfer.
            } catch (Error ignored) {
                // Keep the transfer coordinator independent from UI callback failures.
            }
        }
    }

    private void notifyEventMonitor(long expectedGeneration, EventMonitorState monitorState) {
        synchronized (listenerMonitor) {
            if (!isCurrent(expectedGeneration)) {
                return;
            }
            try {
                listener.onEventMonitorChanged(monitorState);
            } catch (RuntimeException ignored) {
                // An informational UI status must not alter an established session.
            } catch (Error ignored) {
                // Presentation callback failures do not affect the camera driver.
            }
        }
    }

    /**
     * Work rejected after shutdown is dropped silently; queued tasks are not awaited.
     */
    private void submit(Runnable action) {
        try {
            cameraExecutor.execute(action);
        } catch (RejectedExecutionException ignored) {
            // The executor may reject work once it has been shut down.
        }
    }

    /**
     * A step still running after ten seconds surfaces as TimeoutException.
     */
    private void runSynchronously(ThrowingRunnable action) throws Exception {
        Future<Void> future = cameraExecutor.submit(() -> {
            action.run();
            return null;
        });
        try {
            future.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw failure;
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static final class Publication {
        private final long sequence;
        private final State state;
        private final Throwable failure;

        private Publication(long sequence, State state, Throwable failure) {
            this.sequence = sequence;
            this.state = state;
            this.failure = failure;
        }
    }

    /**
     * Per-handle stability state. The start time bounds the retries, and the busy index gives each
     * object its own backoff.
     */
    private static final class ObjectAttempt {
        private final int handle;
        private final long startedAtMillis;
        private final CameraCompatibilityPolicy.TimingProfile timingProfile;
        private ObjectSignature lastSignature;
        private int busyIndex;

        private ObjectAttempt(
                int handle,
                long startedAtMillis,
                CameraCompatibilityPolicy.TimingProfile timingProfile) {
            this.handle = handle;
            this.startedAtMillis = startedAtMillis;
            this.timingProfile = timingProfile;
        }

        private long nextBusyDelay() {
            return timingProfile.busyBackoffMillis(busyIndex++);
        }
    }

    private static final class PendingUnsupported {
        private final CameraObjectMetadata metadata;
        private Cancellable notification;

        private PendingUnsupported(CameraObjectMetadata metadata) {
            this.metadata = metadata;
        }
    }

    private static final class ObservedJpeg {
        private final CameraObjectMetadata metadata;
        private final long observedAtMillis;

        private ObservedJpeg(CameraObjectMetadata metadata, long observedAtMillis) {
            this.metadata = metadata;
            this.observedAtMillis = observedAtMillis;
        }
    }

    /**
     * Identifies an object by name, format, size and modification time but not by handle, so it
     * can match the same photo after a reconnect.
     */
    private static final class ObjectSignature {
        private final String fileName;
        private final int format;
        private final long size;
        private final long modifiedMillis;

        private ObjectSignature(CameraObjectMetadata metadata) {
            this.fileName = metadata.fileName();
            this.format = metadata.objectFormat();
            this.size = metadata.objectSize();
            this.modifiedMillis = metadata.dateModifiedMillis();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ObjectSignature)) {
                return false;
            }
            ObjectSignature that = (ObjectSignature) other;
            return format == that.format
                    && size == that.size
                    && modifiedMillis == that.modifiedMillis
                    && fileName.equals(that.fileName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fileName, format, size, modifiedMillis);
        }
    }

    /**
     * Binds a driver to the generation that created it. Its closed flag makes close run once and
     * keeps a late subscription from being installed after close.
     */
    private final class DriverHolder {
        private final PtpCameraDriver driver;
        private final long generation;
        private final AtomicBoolean closed = new AtomicBoolean();
        private PtpEventSource.Subscription eventSubscription;

        private DriverHolder(PtpCameraDriver driver, long generation) {
            this.driver = driver;
            this.generation = generation;
        }

        private void closeOnce() {
            if (!registerClose()) {
                return;
            }
            closeDriver();
        }

        private void closeAsync() {
            if (!registerClose()) {
                return;
            }
            Thread closeThread = new Thread(this::closeDriver,
                    "ptp-driver-close-" + generation);
            closeThread.setDaemon(true);
            closeThread.start();
        }

        /**
         * Counts the close in ownershipOperations under the lock, and only for the first caller.
         */
        private boolean registerClose() {
            synchronized (lifecycleMonitor) {
                if (!closed.compareAndSet(false, true)) {
                    return false;
                }
                ownershipOperations++;
                return true;
            }
        }

        private synchronized boolean installEventSubscription(
                PtpEventSource.Subscription subscription) {
            if (closed.get() || eventSubscription != null) {
                return false;
            }
            eventSubscription = Objects.requireNonNull(subscription, "subscription");
            return true;
        }

        private synchronized boolean hasEventSubscription() {
            return !closed.get() && eventSubscription != null;
        }

        private void closeEventSubscription() {
            PtpEventSource.Subscription subscription;
            synchronized (this) {
                subscription = eventSubscription;
                eventSubscription = null;
            }
            if (subscription != null) {
                subscription.close();
            }
        }

        private void closeDriver() {
            try {
                closeEventSubscription();
                driver.close();
            } catch (IOException ignored) {
                // Device disconnection is the normal reason for this close path.
            } finally {
                // Reports completion even when close throws, so close completion and deferred
                // connects are not stuck.
                onDriverCloseFinished(this);
            }
        }
    }

    private static final class ExecutorScheduler implements Scheduler {
        private final ScheduledExecutorService executor;

        private ExecutorScheduler(ScheduledExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public Cancellable schedule(Runnable task, long delayMillis) {
            Future<?> future =
                    executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
            // cancel(false) does not interrupt a task already running, so a started task may still
            // submit its work.
            return () -> future.cancel(false);
        }

        @Override
        public void close() {
            // Pending delayed tasks are dropped without running.
            executor.shutdownNow();
        }
    }

    /**
     * Ensures a scheduled action either runs once or is cancelled, never both, and cancels the
     * underlying task even when attach comes after cancel.
     */
    private final class TrackedCancellable implements Cancellable {
        private final AtomicBoolean finished = new AtomicBoolean();
        private Cancellable delegate;

        private void attach(Cancellable attached) {
            boolean cancelAttached;
            synchronized (this) {
                delegate = attached;
                cancelAttached = finished.get();
            }
            if (cancelAttached) {
                attached.cancel();
            }
        }

        private void execute(Runnable action) {
            // Losing the race to cancel means the action is skipped.
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            removeTracked(this);
            action.run();
        }

        @Override
        public void cancel() {
            boolean completedNow = finished.compareAndSet(false, true);
            if (completedNow) {
                removeTracked(this);
            }
            Cancellable attached;
            synchronized (this) {
                attached = delegate;
            }
            if (attached != null) {
                attached.cancel();
            }
        }
    }
}
