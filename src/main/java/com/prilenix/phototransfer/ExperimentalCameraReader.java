/*
 * Connects to a USB camera and imports new photos from it. connect() records the device on the
 * caller's thread and queues open() on the worker, which picks MTP or PTP, takes a baseline
 * through checkStorage() and then starts polling and, for some MTP models, an event thread. Polls
 * and added-object events both run on the worker: each asks the tracker whether a snapshot is new,
 * queues new photos and drains the queue through importPhoto(), which hands each file to the
 * activity. disconnect() clears the device first, so tasks already queued find isOpen() false, and
 * then queues close() behind them.
 */
package com.prilenix.phototransfer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.mtp.MtpEvent;
import android.mtp.MtpObjectInfo;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.widget.TextView;

import com.prilenix.phototransfer.camera.CameraModelCatalog;
import com.prilenix.phototransfer.camera.CameraStatusFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The manual and polled reader for cameras on the experimental MTP path: opens the camera with
 * MtpDevice, or with a plain PtpCameraSession when MTP fails, takes what is on the card as the
 * baseline and imports what appears later, one photo at a time, into the app's photo folder.
 * Camera work runs on its own single thread, so one connection closes before the next opens;
 * Fujifilm's MTP object events are read on a second thread. Views are only touched on the main
 * thread.
 */
final class ExperimentalCameraReader {
    /** Storage failures are logged at most once in this interval. */
    private static final long STORAGE_FAILURE_LOG_INTERVAL_MS = 30_000L;

    /**
     * Used for logging, the USB service, the two status views, the photo folder and handing
     * imported files on.
     */
    private final MainActivity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The only thread that touches the worker-only fields below; because connect() queues close()
     * before open(), connections never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final MtpObjectTracker tracker = new MtpObjectTracker();
    /**
     * The queue's key joins storage id and handle, so storage 65537 with handle 12 gives
     * "65537:12".
     */
    private final PendingPhotoQueue<Photo> queue = new PendingPhotoQueue<>(
            photo -> photo.snapshot.storageId + ":" + photo.snapshot.handle);
    /**
     * One Runnable instance, so removeCallbacks(pollTick) can cancel a pending tick; the tick only
     * hops to the worker, where the scan runs.
     */
    private final Runnable pollTick = () -> worker.execute(this::poll);

    /** The device of the current connection, or null; set on the caller's thread. */
    private volatile UsbDevice device;
    /**
     * Written by the main thread and read on the worker, hence volatile; watching starts on until
     * connect() or setWatching() says otherwise.
     */
    private volatile boolean watching = true;
    /**
     * Written by the worker and the event thread; it selects the poll interval, so polling may
     * slow while events arrive.
     */
    private volatile boolean eventsActive;

    // Worker thread only.
    private UsbDevice camera;
    private MtpDevice mtpDevice;
    private PtpCameraSession ptpSession;
    private CancellationSignal eventSignal;
    /**
     * Empty until checkStorage() reads it; listImages() walks these ids, so an empty array yields
     * no photos.
     */
    private int[] storageIds = new int[0];
    /**
     * Whether the last storage check counted as connected; only a change of this value takes a
     * baseline or updates the status.
     */
    private boolean connected;
    /**
     * Zero after close(), so the first storage failure of a new connection passes the throttle.
     */
    private long lastStorageLogAtMs;

    ExperimentalCameraReader(MainActivity activity) {
        this.activity = activity;
    }

    /** A camera is a device the catalog names, or one with a still-image (PTP/MTP) interface. */
    static boolean isCamera(UsbDevice device) {
        // Known models are accepted even without a still-image interface.
        if (CameraModelCatalog.displayName(device.getVendorId(), device.getProductId()) != null) {
            return true;
        }
        // Any one interface of the still-image class is enough.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                return true;
            }
        }
        return false;
    }

    /** Closes any earlier connection, then opens this camera, watching when autoWatch holds. */
    void connect(UsbDevice usbDevice, boolean autoWatch) {
        // Queues close() of the old connection ahead of open() of the new one on the single
        // worker.
        disconnect();
        // Set before open() runs, so isActive() and isDevice() are true at once.
        device = usbDevice;
        watching = autoWatch;
        worker.execute(() -> open(usbDevice));
    }

    /** Whether a camera of this path is connected or being connected. */
    boolean isActive() {
        return device != null;
    }

    boolean isDevice(UsbDevice other) {
        UsbDevice current = device;
        // Devices are matched by USB device id; a null on either side never matches.
        return current != null && other != null && current.getDeviceId() == other.getDeviceId();
    }

    void setWatching(boolean autoWatch) {
        watching = autoWatch;
        // Any pending tick is dropped; when watching stays on, the worker posts a new one with the
        // current interval.
        mainHandler.removeCallbacks(pollTick);
        if (autoWatch && device != null) {
            // schedulePoll reads worker-only fields, so it runs on the worker.
            worker.execute(this::schedulePoll);
        }
    }

    /** Imports the newest image on the card at once, seen before or not. */
    void readLatest() {
        worker.execute(() -> {
            if (!isOpen()) {
                return;
            }
            try {
                // Also takes the baseline if storage has only now become readable.
                if (!checkStorage()) {
                    return;
                }
                Photo newest = null;
                for (Photo photo : listImages()) {
                    // Ties on modification time go to the higher handle; see isNewerThan.
                    if (newest == null || photo.isNewerThan(newest)) {
                        newest = photo;
                    }
                }
                if (newest == null) {
                    activity.appendLog("相机存储卡中没有照片");
                    return;
                }
                // observe() returns true for a snapshot not seen before, the same test poll() uses
                // for new photos.
                boolean unseen = tracker.observe(newest.snapshot);
                // Only a photo that was unseen is forgotten after a failed import, so the next
                // scan retries it; a photo already known stays known and is not imported again by
                // a scan.
                if (!importPhoto(newest) && unseen) {
                    tracker.forget(newest.snapshot);
                }
            } catch (IOException e) {
                logFailure("读取最新照片失败", e);
            }
        });
    }

    /** Detach and leaving the app: stops watching and closes the connection. */
    void disconnect() {
        // A second call, or one with nothing connected, does nothing.
        if (device == null) {
            return;
        }
        // Cleared on the caller's thread so worker tasks already queued see isOpen() false and
        // stop before close() runs.
        device = null;
        mainHandler.removeCallbacks(pollTick);
        worker.execute(this::close);
    }

    /** Closes the connection; completes once the worker has closed it. */
    CompletionStage<Void> disconnectAsync() {
        disconnect();
        // The empty task runs on the single worker after the close() queued just above, so the
        // stage completes only once the connection is closed.
        return CompletableFuture.runAsync(() -> { }, worker);
    }

    /** Leaving the app: closes the connection, then ends the worker. */
    void shutdown() {
        disconnect();
        // shutdown() still runs the tasks already queued, including close().
        worker.shutdown();
    }

    private void open(UsbDevice opened) {
        // Set first, because close() and showStatus() key off camera.
        camera = opened;
        int vendorId = camera.getVendorId();
        int productId = camera.getProductId();
        // Shows the not-connected label while opening.
        showStatus(false);
        UsbManager usbManager = activity.getSystemService(UsbManager.class);
        // openDevice returns null when the device can't be opened; the && below then skips MTP and
        // tries PTP.
        UsbDeviceConnection connection = usbManager.openDevice(camera);
        MtpDevice mtp = new MtpDevice(camera);
        if (connection != null && mtp.open(connection)) {
            mtpDevice = mtp;
            activity.appendLog("已通过 MTP 打开相机");
        } else {
            activity.appendLog("MTP 打开失败，改用 PTP 会话");
            try {
                // The PTP session opens the device itself from the USB manager.
                ptpSession = PtpCameraSession.open(usbManager, camera);
                activity.appendLog("已通过 PTP 会话打开相机：" + ptpSession.describeConnection());
            } catch (IOException e) {
                logFailure("相机打开失败", e);
                // On failure camera stays set with no session; isOpen() is false, so later tasks
                // skip the device until close() clears it.
                return;
            }
        }
        try {
            // Only the side effects matter here: connected, the baseline and the status.
            checkStorage();
        } catch (IOException e) {
            logFailure("读取相机存储失败", e);
            return;
        }
        // Object events are used only on MTP and only for models the policy lists.
        if (mtpDevice != null
                && CameraConnectionPolicy.supportsMtpObjectEvents(vendorId, productId)) {
            // A new signal per connection; close() cancels it to end this connection's event
            // thread.
            CancellationSignal signal = new CancellationSignal();
            eventSignal = signal;
            // Set before schedulePoll() below so the first interval already accounts for events.
            eventsActive = true;
            // The MtpDevice of this connection is passed along so events can later be matched
            // against the current one.
            new Thread(() -> readEvents(mtp, signal), "mtp-events").start();
        }
        schedulePoll();
    }

    /**
     * Reads the storage ids. Without readable storage the failure is logged (throttled), and a
     * vendor that requires storage is not connected. On becoming connected, what is on the card
     * becomes the baseline.
     */
    private boolean checkStorage() throws IOException {
        // open() leaves exactly one of mtpDevice and ptpSession set whenever this is reached; a
        // null result is treated as no storage.
        int[] ids = mtpDevice != null ? mtpDevice.getStorageIds() : ptpSession.getStorageIds();
        storageIds = ids == null ? new int[0] : ids;
        int vendorId = camera.getVendorId();
        boolean readable = MtpStorageReadPolicy.hasReadableStorage(storageIds);
        if (!readable) {
            long now = System.currentTimeMillis();
            if (MtpStorageReadPolicy.shouldLogStorageFailure(now, lastStorageLogAtMs,
                    STORAGE_FAILURE_LOG_INTERVAL_MS)) {
                lastStorageLogAtMs = now;
                activity.appendLog(MtpStorageReadPolicy.storageFailureMessage(vendorId));
            }
        }
        // A model that does not require storage counts as connected even without it; its baseline
        // is then built from no storage ids and holds zero photos.
        boolean nowConnected = readable
                || !MtpStorageReadPolicy.requiresReadableStorageBeforeConnected(vendorId);
        // The baseline is taken only when going from not connected to connected: with 120 images
        // on the card, those 120 are recorded and only photos added later are imported.
        if (nowConnected && !connected) {
            List<MtpObjectTracker.Snapshot> baseline = new ArrayList<>();
            for (Photo photo : listImages()) {
                baseline.add(photo.snapshot);
            }
            tracker.replaceBaseline(baseline);
            activity.appendLog("已记录相机中已有的 " + baseline.size() + " 张照片，之后的新照片将被导入");
        }
        if (nowConnected != connected) {
            connected = nowConnected;
            showStatus(nowConnected);
        }
        return nowConnected;
    }

    private void schedulePoll() {
        // Removing first keeps at most one tick pending.
        mainHandler.removeCallbacks(pollTick);
        if (isOpen() && CameraConnectionPolicy.shouldPoll(
                connected && mtpDevice != null, connected && ptpSession != null, watching)) {
            // The interval depends on the model and on whether object events are active.
            mainHandler.postDelayed(pollTick, CameraConnectionPolicy.pollIntervalMs(
                    camera.getVendorId(), camera.getProductId(), eventsActive));
        }
    }

    /** One scan: every image is observed, and what is new is imported, oldest first. */
    private void poll() {
        // A tick already queued can still arrive after disconnect or after watching is turned off.
        if (!isOpen() || !watching) {
            return;
        }
        try {
            if (checkStorage()) {
                List<Photo> fresh = new ArrayList<>();
                for (Photo photo : listImages()) {
                    // Every listed image is observed, so the tracker learns all of them during the
                    // scan.
                    if (tracker.observe(photo.snapshot)) {
                        fresh.add(photo);
                    }
                }
                for (Photo photo : CameraBurstImportPolicy.oldestFirst(fresh,
                        photo -> Integer.toUnsignedLong(photo.snapshot.handle))) {
                    queue.offer(photo);
                }
                importQueued();
            }
        } catch (IOException e) {
            logFailure("扫描相机照片失败", e);
        }
        // The next tick is chained after each scan, even a failed one, so scans never overlap.
        schedulePoll();
    }

    private void readEvents(MtpDevice mtp, CancellationSignal signal) {
        while (!signal.isCanceled()) {
            MtpEvent event;
            try {
                // readEvent blocks until an event arrives or the signal is cancelled, which ends
                // in OperationCanceledException.
                event = mtp.readEvent(signal);
            } catch (OperationCanceledException e) {
                return;
            } catch (IOException | RuntimeException e) {
                // A failure that was not caused by cancelling turns events off and reschedules
                // polling at the interval used without events.
                if (!signal.isCanceled()) {
                    logFailure("MTP 事件读取停止，改为定时扫描", e);
                    eventsActive = false;
                    worker.execute(this::schedulePoll);
                }
                return;
            }
            // Only added objects matter; other event codes are read and dropped.
            if (event != null && event.getEventCode() == MtpEvent.EVENT_OBJECT_ADDED) {
                int handle = event.getObjectHandle();
                // Object info is read on the worker, where the camera fields are owned.
                worker.execute(() -> onObjectAdded(mtp, handle));
            }
        }
    }

    private void onObjectAdded(MtpDevice mtp, int handle) {
        // Events from an earlier connection, while not connected or not watching, or whose handle
        // beginEvent() rejects, are dropped.
        if (mtp != mtpDevice || !connected || !watching || !tracker.beginEvent(handle)) {
            return;
        }
        try {
            MtpObjectInfo info = mtp.getObjectInfo(handle);
            if (info != null && PtpProtocol.isImageFormat(info.getFormat())) {
                Photo photo = mtpPhoto(info.getStorageId(), info);
                // A photo that a scan already observed is not queued a second time.
                if (tracker.observe(photo.snapshot)) {
                    queue.offer(photo);
                    importQueued();
                }
            }
        } finally {
            // endEvent always pairs with the beginEvent() above, even if getObjectInfo throws.
            tracker.endEvent(handle);
        }
    }

    /** Imports the queue's photos one at a time; a failed one is forgotten so a scan retries it. */
    private void importQueued() {
        Photo photo;
        // Stops once disconnected; close() then clears whatever is left in the queue.
        while ((photo = queue.current()) != null && isOpen()) {
            if (!importPhoto(photo)) {
                // Forgotten so the next scan observes it as new and retries.
                tracker.forget(photo.snapshot);
            }
            // The head is removed whether or not the import worked, so a failing photo can't block
            // the queue.
            queue.removeCurrent();
        }
    }

    private boolean importPhoto(Photo photo) {
        File target = uniqueTarget(photo.fileName);
        try {
            if (mtpDevice != null) {
                // A false return is turned into an IOException so both paths share one failure
                // branch.
                if (!mtpDevice.importFile(photo.snapshot.handle, target.getAbsolutePath())) {
                    throw new IOException("MTP importFile 失败");
                }
            } else {
                ptpSession.importObject(photo.snapshot.handle, target);
            }
        } catch (IOException e) {
            // Removes any partial file left by the failed import.
            target.delete();
            logFailure("导入照片失败：" + photo.fileName, e);
            return false;
        }
        activity.appendLog("已导入照片：" + target.getName());
        // Auto upload defaults to on when the preference was never set.
        activity.handOnPhoto(target, TransferPreferences.prefs(activity)
                .getBoolean(TransferPreferences.KEY_AUTO_UPLOAD, true));
        return true;
    }

    /** The photo folder's file for name; IMG.JPG becomes IMG_1.JPG, IMG_2.JPG when taken. */
    private File uniqueTarget(String name) {
        File folder = activity.photoFolder();
        // Keeps only the last path segment of the camera's name.
        name = new File(name).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as ".jpg" whole as the base with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File target = new File(folder, name);
        // Tries suffixes 1, 2, … until no file of that name exists: IMG.JPG, then IMG_1.JPG, then
        // IMG_2.JPG.
        for (int suffix = 1; target.exists(); suffix++) {
            target = new File(folder, base + "_" + suffix + extension);
        }
        return target;
    }

    /** Every image on every storage, listed with MtpHandleScanner or PtpHandleScanner. */
    private List<Photo> listImages() throws IOException {
        List<Photo> photos = new ArrayList<>();
        for (int storageId : storageIds) {
            if (mtpDevice != null) {
                // One info cache per storage, so the scanner's format query and the image filter
                // below read each handle's info once.
                Map<Integer, MtpObjectInfo> infos = new HashMap<>();
                MtpHandleScanner.Reader reader = new MtpHandleScanner.Reader() {
                    @Override
                    public int[] getObjectHandles(int storage, int format, int parent) {
                        return mtpDevice.getObjectHandles(storage, format, parent);
                    }

                    @Override
                    public int getObjectFormat(int handle) {
                        MtpObjectInfo info = mtpInfo(infos, handle);
                        // A handle without info reports format 0 to the scanner.
                        return info == null ? 0 : info.getFormat();
                    }
                };
                for (int handle : MtpHandleScanner.collectCandidateHandles(reader, storageId)) {
                    MtpObjectInfo info = mtpInfo(infos, handle);
                    if (info != null && PtpProtocol.isImageFormat(info.getFormat())) {
                        photos.add(mtpPhoto(storageId, info));
                    }
                }
            } else {
                Map<Integer, PtpObjectInfo> infos = new HashMap<>();
                PtpHandleScanner.Reader reader = new PtpHandleScanner.Reader() {
                    @Override
                    public int[] getObjectHandles(int storage, int format, int parent)
                            throws IOException {
                        return ptpSession.getObjectHandles(storage, format, parent);
                    }

                    @Override
                    public int getObjectFormat(int handle) throws IOException {
                        return ptpInfo(infos, handle).objectFormat;
                    }
                };
                Set<Integer> handles = PtpHandleScanner.collectCandidateHandles(reader, storageId);
                for (int handle : handles) {
                    PtpObjectInfo info = ptpInfo(infos, handle);
                    if (PtpProtocol.isImageFormat(info.objectFormat)) {
                        // PTP listing has no sequence number, so the snapshot carries 0.
                        photos.add(new Photo(new MtpObjectTracker.Snapshot(handle, storageId,
                                info.fileName, info.dateModified, 0L, info.compressedSize),
                                info.fileName));
                    }
                }
            }
        }
        return photos;
    }

    private MtpObjectInfo mtpInfo(Map<Integer, MtpObjectInfo> infos, int handle) {
        // containsKey rather than a null check, so a null info is cached too and not fetched
        // again.
        if (!infos.containsKey(handle)) {
            infos.put(handle, mtpDevice.getObjectInfo(handle));
        }
        return infos.get(handle);
    }

    private PtpObjectInfo ptpInfo(Map<Integer, PtpObjectInfo> infos, int handle)
            throws IOException {
        PtpObjectInfo info = infos.get(handle);
        if (info == null) {
            try {
                info = ptpSession.getObjectInfo(handle);
            } catch (IllegalArgumentException e) {
                // Wrapped so callers' IOException handling also covers object info that can't be
                // parsed.
                throw new IOException(e.getMessage(), e);
            }
            infos.put(handle, info);
        }
        return info;
    }

    private static Photo mtpPhoto(int storageId, MtpObjectInfo info) {
        String name = info.getName();
        if (name == null || name.isEmpty()) {
            // A nameless object is named from its handle: handle 0x1A gives "MTP_0000001A.jpg".
            name = String.format("MTP_%08X.jpg", info.getObjectHandle());
        }
        return new Photo(new MtpObjectTracker.Snapshot(info.getObjectHandle(), storageId, name,
                info.getDateModified(), info.getSequenceNumber(), info.getCompressedSizeLong()),
                name);
    }

    private boolean isOpen() {
        // Open means not disconnected, opened, and holding an MTP device or a PTP session.
        return device != null && camera != null && (mtpDevice != null || ptpSession != null);
    }

    private void close() {
        // Nothing was opened, or this connection is already closed.
        if (camera == null) {
            return;
        }
        if (eventSignal != null) {
            // Cancelling wakes the event thread's blocked readEvent so it exits.
            eventSignal.cancel();
            eventSignal = null;
        }
        eventsActive = false;
        if (mtpDevice != null) {
            mtpDevice.close();
            mtpDevice = null;
        }
        if (ptpSession != null) {
            ptpSession.close();
            ptpSession = null;
        }
        queue.clear();
        // Queue and tracker are emptied, so the next connection takes a fresh baseline.
        tracker.reset();
        storageIds = new int[0];
        lastStorageLogAtMs = 0L;
        // Logs the disconnect only when the connection had counted as connected.
        if (connected) {
            connected = false;
            activity.appendLog("相机已断开");
        }
        showStatus(false);
        // Cleared last, because showStatus() just above still reads camera.
        camera = null;
    }

    private void logFailure(String what, Exception e) {
        activity.appendLog(what + "："
                + ComputerConnectionStatusFormatter.safeErrorDetail(e.getMessage()));
    }

    /** The experimental MTP text, and the short label connected only when storage allows. */
    private void showStatus(boolean connectedNow) {
        // Ids are read on the worker before posting, since camera may be null by the time the main
        // thread runs the update.
        int vendorId = camera.getVendorId();
        int productId = camera.getProductId();
        mainHandler.post(() -> {
            ((TextView) activity.findViewById(R.id.cameraStatusText))
                    .setText(CameraStatusFormatter.experimentalMtp(vendorId, productId));
            ((TextView) activity.findViewById(R.id.cameraShortStatusText))
                    .setText(CameraDashboardStatus.shortLabel(connectedNow, vendorId, productId));
        });
    }

    /** One image found on the card: its tracker snapshot and its name as the camera gave it. */
    private static final class Photo {
        final MtpObjectTracker.Snapshot snapshot;
        final String fileName;

        Photo(MtpObjectTracker.Snapshot snapshot, String fileName) {
            this.snapshot = snapshot;
            this.fileName = fileName;
        }

        /** Later modified, or modified at the same time with a higher handle. */
        boolean isNewerThan(Photo other) {
            // With equal times, handle 0xFFFFFFFF beats handle 5, because the comparison is
            // unsigned.
            if (snapshot.modifiedAt != other.snapshot.modifiedAt) {
                return snapshot.modifiedAt > other.snapshot.modifiedAt;
            }
            return Integer.compareUnsigned(snapshot.handle, other.snapshot.handle) > 0;
        }
    }
}
