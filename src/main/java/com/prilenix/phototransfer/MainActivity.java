/*
 * Runs the app's single screen: it saves connection and upload settings as the user edits them,
 * starts and stops the transfer foreground service, tests and discovers the computer over HTTP,
 * connects USB cameras and imports their photos, and checks for and installs app updates. Imported
 * photos pass from a CameraSession's coordinator through its pipeline into handOnPhoto. That
 * method queues each photo in the upload outbox on uploadExecutor and decodes a preview on
 * cameraExecutor before posting it to the views. The two single-thread executors run network and
 * outbox work, and camera work, each in submission order, and mainHandler carries view updates
 * from workers back to the main thread. onCreate binds every view before the receivers are
 * registered, and onDestroy tears the camera side down while the executors still accept work.
 */
package com.prilenix.phototransfer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilenix.phototransfer.camera.AndroidPtpUsbIo;
import com.prilenix.phototransfer.camera.CameraCompatibilityPolicy;
import com.prilenix.phototransfer.camera.CameraDeviceInfo;
import com.prilenix.phototransfer.camera.CameraDriverFactory;
import com.prilenix.phototransfer.camera.CameraModelCatalog;
import com.prilenix.phototransfer.camera.CameraObjectMetadata;
import com.prilenix.phototransfer.camera.CameraPhotoPipeline;
import com.prilenix.phototransfer.camera.CameraStatusFormatter;
import com.prilenix.phototransfer.camera.CameraTransferCoordinator;
import com.prilenix.phototransfer.camera.DirectCameraStatePolicy;
import com.prilenix.phototransfer.camera.DirectPtpSessionController;
import com.prilenix.phototransfer.camera.ProcessedPhotoStore;
import com.prilenix.phototransfer.camera.TransientCameraReconnectRegistry;
import com.prilenix.phototransfer.camera.UsbPtpTransport;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

/**
 * The one screen: pairing with the computer, the transfer service, upload settings and the log.
 * Network work runs on the upload executor, camera work on the camera executor; views are only
 * touched on the main thread.
 */
public class MainActivity extends Activity {
    private static final int MAX_LOG_LINES = 500;
    /**
     * Port assumed until testComputerConnection stores the one the receiver reports; ftpPort() and
     * the status parse both fall back to it.
     */
    private static final int DEFAULT_FTP_PORT = 2121;

    /**
     * Carries results from the executors and the update thread back to the main looper, the only
     * thread that touches views and logLines.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so status requests, LAN discovery, outbox counts and enqueues run one after
     * another in the order they are submitted.
     */
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * One thread shared by the session controller, the connect tasks and the preview decoding, so
     * these never overlap one another.
     */
    private final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    /**
     * Its isRunning answer decides whether the main button stops or starts the service, and
     * buttonText gives the button's label.
     */
    private final TransferRunState runState = new TransferRunState();
    /**
     * Touched only on the main thread; appendLog trims it to MAX_LOG_LINES, and the diagnostics
     * report joins it into one text.
     */
    private final List<String> logLines = new ArrayList<>();

    private SharedPreferences prefs;
    private EditText serverUrlEdit;
    private EditText tokenEdit;
    private Button startMainButton;
    private TextView computerConnectionText;
    private TextView networkLatencyText;
    private TextView uploadQueueStatusText;
    private TextView logText;
    private ImageView latestImage;
    private TextView latestPhotoText;
    /**
     * The photo shown in latestImage and opened on tap; null before the first import and again
     * after the cache is cleared.
     */
    private File latestPhoto;

    /**
     * Heartbeats from the service: a latency of zero or more counts as connected, while a missing
     * extra (default -1) or a negative one is treated as a failed check, whose error is shown and
     * logged.
     */
    private final BroadcastReceiver heartbeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long latencyMs = intent.getLongExtra(TransferForegroundService.EXTRA_LATENCY_MS, -1L);
            // Set on every heartbeat either way; the diagnostics snapshot reports it.
            computerConnected = latencyMs >= 0;
            if (latencyMs >= 0) {
                networkLatencyText.setText("延迟 " + latencyMs + " ms");
            } else {
                String error = intent.getStringExtra(TransferForegroundService.EXTRA_ERROR);
                networkLatencyText.setText("延迟 --");
                computerConnectionText.setText(ComputerConnectionStatusFormatter.failed(error));
                appendLog(ComputerConnectionStatusFormatter.failed(error));
            }
            // Each heartbeat also re-reads the outbox count, so the queue line follows uploads the
            // service has finished.
            refreshUploadQueueStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Loaded before the setUp calls, which copy stored values into the views they bind.
        prefs = TransferPreferences.prefs(this);

        serverUrlEdit = findViewById(R.id.serverUrlEdit);
        tokenEdit = findViewById(R.id.tokenEdit);
        startMainButton = findViewById(R.id.startMainButton);
        computerConnectionText = findViewById(R.id.computerConnectionText);
        networkLatencyText = findViewById(R.id.networkLatencyText);
        uploadQueueStatusText = findViewById(R.id.uploadQueueStatusText);
        logText = findViewById(R.id.logText);

        // Each setUp method binds its own views; setUpCamera also connects a camera when the
        // launch intent is a USB attach.
        setUpConnection();
        setUpUploadSettings();
        setUpLatestPhoto();
        setUpCamera();
        setUpPrintCountAndDiagnostics();
        setUpUpdateCheck();
        findViewById(R.id.clearOldLogButton).setOnClickListener(v -> {
            // Clears only the shown log; the report built later starts from the lines added after
            // this.
            logLines.clear();
            logText.setText("");
        });
        // Not exported, so broadcasts from other apps do not reach heartbeatReceiver.
        registerReceiver(heartbeatReceiver,
                new IntentFilter(TransferForegroundService.BROADCAST_HEARTBEAT),
                Context.RECEIVER_NOT_EXPORTED);
        // Shows the outbox count once at start; later refreshes come from heartbeats and from
        // enqueues.
        refreshUploadQueueStatus();
    }

    @Override
    protected void onDestroy() {
        // The camera is torn down first, while the executors still accept work; shutdownNow then
        // interrupts the running tasks and drops the queued ones.
        tearDownCamera();
        unregisterReceiver(heartbeatReceiver);
        uploadExecutor.shutdownNow();
        cameraExecutor.shutdownNow();
        super.onDestroy();
    }

    private void setUpConnection() {
        // The fields get their stored values before saveOnChange attaches its watchers, so filling
        // them does not write the same values back.
        serverUrlEdit.setText(prefs.getString(TransferPreferences.KEY_SERVER_URL, ""));
        tokenEdit.setText(prefs.getString(TransferPreferences.KEY_TOKEN, ""));
        saveOnChange(serverUrlEdit, TransferPreferences.KEY_SERVER_URL);
        saveOnChange(tokenEdit, TransferPreferences.KEY_TOKEN);

        startMainButton.setText(runState.buttonText());
        // Toggles the service: a stop also resets runState, and a start passes the URL and token
        // as they are typed now, trimmed.
        startMainButton.setOnClickListener(v -> {
            if (runState.isRunning()) {
                TransferForegroundService.stop(this);
                runState.stop();
                appendLog("已停止传输服务");
            } else {
                UploadSettingsSnapshot settings = currentSettings();
                TransferForegroundService.start(this, settings.serverUrl(), settings.token());
                runState.start();
                appendLog("已启动传输服务");
            }
            // The label is refreshed after either branch, so it always matches runState.
            startMainButton.setText(runState.buttonText());
        });

        findViewById(R.id.testButton).setOnClickListener(v -> testComputerConnection());

        CompoundButton autoSearchIpSwitch = findViewById(R.id.autoSearchIpSwitch);
        // Auto search is on when nothing was ever stored; each toggle is saved at once.
        autoSearchIpSwitch.setChecked(prefs.getBoolean(TransferPreferences.KEY_AUTO_SEARCH_IP, true));
        autoSearchIpSwitch.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean(TransferPreferences.KEY_AUTO_SEARCH_IP, checked).apply());
        findViewById(R.id.autoScanServerButton).setOnClickListener(v -> searchComputer());

        findViewById(R.id.retryPendingUploadsButton).setOnClickListener(v -> {
            // Only sends the request to the service and logs it; the queue line changes on the
            // next heartbeat or refresh.
            TransferForegroundService.retryPending(this);
            appendLog("已请求重试待上传照片");
        });
        findViewById(R.id.cancelPendingUploadsButton).setOnClickListener(v -> {
            TransferForegroundService.cancelPending(this);
            appendLog("已取消待上传照片");
        });
    }

    private void setUpUploadSettings() {
        CheckBox autoUploadCheck = findViewById(R.id.autoUploadCheck);
        // Auto upload defaults to on; handOnPhoto's caller and the coordinator's supplier read it
        // for each photo, so a toggle applies to the next one.
        autoUploadCheck.setChecked(prefs.getBoolean(TransferPreferences.KEY_AUTO_UPLOAD, true));
        autoUploadCheck.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean(TransferPreferences.KEY_AUTO_UPLOAD, checked).apply());

        // Original is the default receive quality because it is first in the values array.
        bindChoice(R.id.receiveQualityGroup, TransferPreferences.KEY_RECEIVE_QUALITY,
                new String[] {ImageQualityPolicy.QUALITY_ORIGINAL, ImageQualityPolicy.QUALITY_HIGH,
                        ImageQualityPolicy.QUALITY_MEDIUM},
                new int[] {R.id.receiveOriginalRadio, R.id.receiveHighRadio, R.id.receiveMediumRadio});

        CompoundButton compressSwitch = findViewById(R.id.compressSwitch);
        // Compression is off when nothing was ever stored.
        compressSwitch.setChecked(prefs.getBoolean(TransferPreferences.KEY_COMPRESS, false));
        compressSwitch.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean(TransferPreferences.KEY_COMPRESS, checked).apply());

        NumberPicker uploadTimeoutPicker = findViewById(R.id.uploadTimeoutPicker);
        // The picker's range comes from the preference bounds, and each new value is clamped again
        // by clampUploadTimeoutSeconds before it is saved.
        uploadTimeoutPicker.setMinValue(TransferPreferences.MIN_UPLOAD_TIMEOUT_SECONDS);
        uploadTimeoutPicker.setMaxValue(TransferPreferences.MAX_UPLOAD_TIMEOUT_SECONDS);
        uploadTimeoutPicker.setValue(TransferPreferences.uploadTimeoutSeconds(this));
        uploadTimeoutPicker.setOnValueChangedListener((picker, oldValue, newValue) -> prefs.edit()
                .putInt(TransferPreferences.KEY_UPLOAD_TIMEOUT_SECONDS,
                        TransferPreferences.clampUploadTimeoutSeconds(newValue))
                .apply());
    }

    /**
     * Checks the radio of the stored value (the first value when none is stored) and stores the
     * value of each radio checked later.
     */
    private void bindChoice(int groupId, String key, String[] values, int[] radioIds) {
        RadioGroup group = findViewById(groupId);
        // values[0] is the fallback, and a stored string that matches no entry also leaves
        // radioIds[0] checked.
        String stored = prefs.getString(key, values[0]);
        int checked = radioIds[0];
        // values and radioIds are parallel arrays: index i pairs a stored string with its radio,
        // so both must have the same length.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(stored)) {
                checked = radioIds[i];
            }
        }
        // The stored choice is checked before the listener is attached, so restoring it writes
        // nothing.
        group.check(checked);
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // An id found in no radio, such as -1 when the group is cleared, matches nothing and
            // stores nothing.
            for (int i = 0; i < radioIds.length; i++) {
                if (radioIds[i] == checkedId) {
                    prefs.edit().putString(key, values[i]).apply();
                }
            }
        });
    }

    private void saveOnChange(EditText edit, String key) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke saves the trimmed text, so a value typed with trailing spaces is
                // stored without them.
                prefs.edit().putString(key, s.toString().trim()).apply();
            }
        });
    }

    private UploadSettingsSnapshot currentSettings() {
        // Built on the main thread, so a worker task uses the values typed at click time, not
        // later edits.
        return new UploadSettingsSnapshot(
                serverUrlEdit.getText().toString().trim(),
                tokenEdit.getText().toString().trim(),
                prefs.getBoolean(TransferPreferences.KEY_AUTO_SEARCH_IP, true),
                TransferPreferences.selectedPrintCount(this));
    }

    /** Asks the receiver's status with the pairing code; the FTP port it reports is kept. */
    private void testComputerConnection() {
        UploadSettingsSnapshot settings = currentSettings();
        // The progress text shows at once; the request itself runs on the upload executor.
        computerConnectionText.setText("正在连接电脑…");
        uploadExecutor.execute(() -> {
            String message;
            try {
                // The status path is appended to the base URL exactly as typed.
                URL url = new URL(settings.serverUrl() + "/receiver/client/status");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Five-second connect and read limits bound how long the worker waits on an
                // unreachable computer.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // The pairing code travels in a request header.
                conn.setRequestProperty("X-Prilenix-Token", settings.token());
                try {
                    int code = conn.getResponseCode();
                    // Any reply other than 200 becomes an IOException and is shown as a failure,
                    // just like a network error.
                    if (code != 200) {
                        throw new IOException("HTTP " + code);
                    }
                    JSONObject status = new JSONObject(FtpPhotoUploader.readBody(conn.getInputStream()));
                    // A body without ftpPort gives 2121; the port is saved so that uploads queued
                    // later by handOnPhoto use it.
                    int ftpPort = status.optInt("ftpPort", DEFAULT_FTP_PORT);
                    prefs.edit().putInt(TransferPreferences.KEY_FTP_PORT, ftpPort).apply();
                    // The message names the host the request went to, the port, and whether the
                    // receiver said it is ready (false when the field is missing).
                    message = ComputerConnectionStatusFormatter.connected(
                            url.getHost(), ftpPort, status.optBoolean("ready", false));
                } finally {
                    // Runs in finally, so a failed read or parse still releases the connection.
                    conn.disconnect();
                }
            } catch (Exception e) {
                message = ComputerConnectionStatusFormatter.failed(e.getMessage());
            }
            // Copied into an effectively final local so that the posted lambda can capture it.
            String shown = message;
            mainHandler.post(() -> {
                computerConnectionText.setText(shown);
                appendLog(shown);
            });
        });
    }

    private void searchComputer() {
        // The token is read on the main thread before the worker starts.
        String token = tokenEdit.getText().toString().trim();
        appendLog("正在局域网内搜索电脑…");
        uploadExecutor.execute(() -> {
            String host;
            try {
                // Blocks the upload executor for the whole search, so outbox work submitted
                // meanwhile waits behind it.
                host = LanComputerDiscovery.discoverReceiverHost(
                        token, TransferForegroundService.RECEIVER_STATUS_PORT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            mainHandler.post(() -> {
                // null means no receiver answered for this token.
                if (host == null) {
                    appendLog("未找到电脑，请确认电脑端已打开且配对码正确");
                    return;
                }
                // The host becomes an HTTP URL on the status port; setting the field also saves it
                // through the saveOnChange watcher.
                String url = "http://" + host + ":" + TransferForegroundService.RECEIVER_STATUS_PORT;
                serverUrlEdit.setText(url);
                appendLog("已找到电脑 " + url);
            });
        });
    }

    private void refreshUploadQueueStatus() {
        // Zero shows the empty message; any other count, such as 3, shows that many photos
        // waiting.
        withPendingCount(pending -> uploadQueueStatusText.setText(
                pending == 0 ? "没有待上传照片" : pending + " 张照片等待上传"));
    }

    /** Reads the outbox's pending count off the main thread (0 when unreadable), then runs onMain. */
    private void withPendingCount(IntConsumer onMain) {
        // Runs behind any enqueue already submitted to the same executor, so a count asked for
        // after handOnPhoto includes that photo.
        uploadExecutor.execute(() -> {
            int pending;
            try {
                pending = ReliableUploadScheduler.openOutbox(this).pendingCount();
            } catch (IOException e) {
                pending = 0;
            }
            // Copied into a final local for the posted lambda.
            int shown = pending;
            mainHandler.post(() -> onMain.accept(shown));
        });
    }

    private void setUpLatestPhoto() {
        latestImage = findViewById(R.id.latestImage);
        latestPhotoText = findViewById(R.id.latestPhotoText);
        // Medium is the default preview quality because it is first in the array; handOnPhoto
        // turns it into the preview's maximum dimension.
        bindChoice(R.id.previewQualityGroup, TransferPreferences.KEY_PREVIEW_QUALITY,
                new String[] {ImageQualityPolicy.QUALITY_MEDIUM, ImageQualityPolicy.QUALITY_LOW,
                        ImageQualityPolicy.QUALITY_HIGH},
                new int[] {R.id.previewMediumRadio, R.id.previewLowRadio, R.id.previewHighRadio});
        latestImage.setOnClickListener(v -> {
            // Nothing opens until a photo has been shown.
            if (latestPhoto != null) {
                PreviewActivity.start(this, latestPhoto.getAbsolutePath(), latestPhoto.getName());
            }
        });
    }

    /** Folder in the app's storage that imported photos are written to. */
    File photoFolder() {
        File folder = new File(getFilesDir(), "camera_photos");
        // mkdirs runs on every call, so the folder exists again after clearPhotoCache has emptied
        // it.
        folder.mkdirs();
        return folder;
    }

    /**
     * Shows an imported photo as the latest one and, when autoUpload holds, queues it for the
     * transfer service with the settings of this moment. Callable from any thread.
     */
    void handOnPhoto(File file, boolean autoUpload) {
        // All settings are read now on the calling thread, so a change made later does not alter
        // how this photo is queued or previewed.
        int printCount = TransferPreferences.selectedPrintCount(this);
        String receiveQuality = prefs.getString(TransferPreferences.KEY_RECEIVE_QUALITY,
                ImageQualityPolicy.QUALITY_ORIGINAL);
        boolean compress = prefs.getBoolean(TransferPreferences.KEY_COMPRESS, false);
        int previewSize = ImageQualityPolicy.previewMaxDimension(prefs.getString(
                TransferPreferences.KEY_PREVIEW_QUALITY, ImageQualityPolicy.QUALITY_MEDIUM));
        if (autoUpload) {
            uploadExecutor.execute(() -> {
                try {
                    // The key joins path, modification time and size: a file at /p/a.jpg with time
                    // 1000 and 2048 bytes gives "/p/a.jpg@1000:2048", and a rewrite with a new
                    // time or size gives another key.
                    ReliableUploadScheduler.enqueue(this,
                            file.getAbsolutePath() + "@" + file.lastModified() + ":" + file.length(),
                            file.getName(), printCount, ftpPort(), receiveQuality, compress,
                            () -> new FileInputStream(file));
                    appendLog("已加入上传队列：" + file.getName());
                } catch (IOException e) {
                    appendLog("加入上传队列失败：" + file.getName() + "："
                            + ComputerConnectionStatusFormatter.safeErrorDetail(e.getMessage()));
                }
                // Submitted from a task on the same executor, so it runs after this enqueue and
                // counts the new entry.
                refreshUploadQueueStatus();
            });
        }
        // The preview is decoded even when auto upload is off, and on the camera executor, so it
        // never waits behind uploads.
        cameraExecutor.execute(() -> {
            Bitmap preview = UploadImagePreparer.decodePreviewFromPath(file.getAbsolutePath(), previewSize);
            mainHandler.post(() -> {
                latestPhoto = file;
                latestPhotoText.setText(file.getName());
                // A failed decode keeps the previous image, but latestPhoto and the name still
                // switch to the new file.
                if (preview != null) {
                    latestImage.setImageBitmap(preview);
                }
            });
        });
    }

    int ftpPort() {
        // The last port a status check reported, or 2121 when none has been saved.
        return prefs.getInt(TransferPreferences.KEY_FTP_PORT, DEFAULT_FTP_PORT);
    }

    /** Thread-safe: lines from worker threads are posted to the main thread. */
    void appendLog(String line) {
        // Off the main thread the call posts itself to the main thread, so logLines is only
        // changed there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> appendLog(line));
            return;
        }
        // A new formatter per line, with the US locale so the HH:mm:ss digits stay ASCII.
        logLines.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + line);
        // Drops from the front: with 500 lines kept, adding one removes the oldest.
        while (logLines.size() > MAX_LOG_LINES) {
            logLines.remove(0);
        }
        // The whole text is rebuilt from the list on every line.
        logText.setText(String.join("\n", logLines));
    }

    // ---- USB camera: permission, the direct PTP session and its status ----

    /** Broadcast that UsbManager sends back with the user's answer to a permission request. */
    static final String ACTION_USB_PERMISSION = "com.prilenix.phototransfer.USB_PERMISSION";
    /** Upper bound of one camera photo; a larger object is rejected before download. */
    private static final long MAX_CAMERA_PHOTO_BYTES = 200L * 1024L * 1024L;
    /** OpenSession is the first transaction and uses transaction id 0. */
    private static final int PTP_FIRST_TRANSACTION_ID = 0;
    /**
     * Ten-second timeout handed to UsbPtpTransport for its USB transfers.
     */
    private static final int PTP_TIMEOUT_MS = 10_000;
    /**
     * A 4 MiB limit (4,194,304 bytes) handed to the transport for metadata responses.
     */
    private static final int PTP_MAX_METADATA_BYTES = 4 * 1024 * 1024;

    /**
     * Tracks pending permission requests and opens for each device id; state changes, denials,
     * detaches, creation failures and cache clears release its entries.
     */
    private final UsbCameraConnectionGate cameraGate = new UsbCameraConnectionGate();
    /**
     * Takes the devices routed to the experimental path; while it is active, the read-latest
     * button goes to it and not to a direct session.
     */
    private final ExperimentalCameraReader experimentalReader = new ExperimentalCameraReader(this);
    private UsbManager usbManager;
    /**
     * Shared by the pipelines of all sessions, and kept in a file in app storage across launches.
     */
    private ProcessedPhotoStore processedPhotoStore;
    /**
     * Creates sessions through createCameraSession on cameraExecutor and reports creation failures
     * to the observer below.
     */
    private DirectPtpSessionController<CameraSession> cameraSessions;
    private TextView cameraStatusText;
    private TextView cameraShortStatusText;
    /** The autoWatchCheck state, read by sessions when they connect. */
    private volatile boolean cameraWatching = true;

    /**
     * A detach closes that device's session; any other action this receiver gets (the attach) is
     * handled like a launch intent.
     */
    private final BroadcastReceiver usbDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                onCameraDetached(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            } else {
                handleUsbIntent(intent);
            }
        }
    };

    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a device is ignored, leaving any gate entry as it was.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            // On a grant, connectCamera now sees hasPermission true and goes on to open the
            // device.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connectCamera(device);
                return;
            }
            // A denial releases the pending request, so a later connect can ask again.
            cameraGate.completePermissionRequest(device.getDeviceId());
            String denied = CameraStatusFormatter.permissionDenied(
                    device.getVendorId(), device.getProductId());
            cameraStatusText.setText(denied);
            // False marks the dashboard as disconnected for this device.
            cameraShortStatusText.setText(CameraDashboardStatus.shortLabel(
                    false, device.getVendorId(), device.getProductId()));
            appendLog(denied);
        }
    };

    private void setUpCamera() {
        usbManager = getSystemService(UsbManager.class);
        // The processed list lives in app files, so it outlasts both the session and the activity.
        processedPhotoStore = new ProcessedPhotoStore(new File(getFilesDir(), "processed_photos.txt"));
        // A throwing factory, such as createCameraSession for a device unplugged before creation,
        // is logged and clears the whole gate so that connects can start again.
        cameraSessions = new DirectPtpSessionController<>(cameraExecutor, this::createCameraSession,
                new DirectPtpSessionController.Observer<CameraSession>() {
                    @Override
                    public void onCreationFailed(long token, RuntimeException failure) {
                        appendLog("相机会话创建失败：" + ComputerConnectionStatusFormatter
                                .safeErrorDetail(failure.getMessage()));
                        cameraGate.clear();
                    }
                });
        cameraStatusText = findViewById(R.id.cameraStatusText);
        cameraShortStatusText = findViewById(R.id.cameraShortStatusText);
        // Zero ids show the disconnected label until a camera appears.
        cameraShortStatusText.setText(CameraDashboardStatus.shortLabel(false, 0, 0));

        // Spinner positions are the stored modes: 0 auto, 1 standard, 2 enhanced. A change applies
        // from the next connection.
        Spinner compatibilitySpinner = findViewById(R.id.nikonCompatibilitySpinner);
        ArrayAdapter<String> modes = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[] {
                        getString(R.string.camera_compatibility_auto),
                        getString(R.string.camera_compatibility_standard),
                        getString(R.string.camera_compatibility_enhanced)});
        modes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        compatibilitySpinner.setAdapter(modes);
        // The stored mode equals the position, so it selects the entry directly.
        compatibilitySpinner.setSelection(TransferPreferences.cameraCompatibility(this));
        compatibilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position goes through clampCameraCompatibility before it is stored; sessions
                // read it when they are created.
                prefs.edit().putInt(TransferPreferences.KEY_NIKON_COMPATIBILITY,
                        TransferPreferences.clampCameraCompatibility(position)).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        CheckBox autoWatchCheck = findViewById(R.id.autoWatchCheck);
        // Taken from the checkbox's current state; the field is volatile because sessions read it
        // on the camera executor.
        cameraWatching = autoWatchCheck.isChecked();
        // A change reaches the experimental reader and the live coordinator at once; a session
        // created later reads cameraWatching in its connect().
        autoWatchCheck.setOnCheckedChangeListener((button, checked) -> {
            cameraWatching = checked;
            experimentalReader.setWatching(checked);
            CameraSession session = cameraSessions.currentSession();
            if (session != null) {
                session.coordinator.setWatching(checked);
            }
        });
        findViewById(R.id.scanLatestButton).setOnClickListener(v -> {
            // The experimental reader wins while it is active; the direct session is not
            // consulted.
            if (experimentalReader.isActive()) {
                experimentalReader.readLatest();
                return;
            }
            CameraSession session = cameraSessions.currentSession();
            // Only in states the policy allows; otherwise the click does nothing and logs nothing.
            if (session != null && DirectCameraStatePolicy.canReadLatest(session.coordinator.state())) {
                appendLog("正在读取相机中未读的照片");
                session.coordinator.readLatest();
            }
        });
        findViewById(R.id.connectCameraButton).setOnClickListener(v -> {
            // null asks for the first camera in UsbManager's list.
            UsbDevice camera = findCamera(null);
            if (camera == null) {
                cameraStatusText.setText("未找到 USB 相机");
                appendLog("未找到 USB 相机");
                return;
            }
            connectCamera(camera);
        });

        // Attach and detach share one receiver; the permission answer has a receiver of its own.
        IntentFilter usbEvents = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbEvents.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbDeviceReceiver, usbEvents, Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(usbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION),
                Context.RECEIVER_NOT_EXPORTED);
        // The launch intent may itself be a USB attach, which connects that camera on first start.
        handleUsbIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for later reads.
        setIntent(intent);
        handleUsbIntent(intent);
    }

    /** Leaving the app closes every camera session. */
    private void tearDownCamera() {
        // The receivers go first, so no attach or permission answer starts a connect while
        // sessions close.
        unregisterReceiver(usbDeviceReceiver);
        unregisterReceiver(usbPermissionReceiver);
        cameraSessions.closeAll();
        experimentalReader.shutdown();
        // Cleared last so that no device stays marked as opening.
        cameraGate.clear();
    }

    /** Connects the camera an attach intent names; other intents are ignored. */
    private void handleUsbIntent(Intent intent) {
        if (intent == null || !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            return;
        }
        UsbDevice attached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // The attach names a device; it is connected if it is a camera, else the first camera in
        // the list is connected instead.
        UsbDevice camera = findCamera(attached == null ? null : attached.getDeviceName());
        if (camera != null) {
            connectCamera(camera);
        }
    }

    /**
     * The attached camera in UsbManager's list: the named device when it is a camera, else the
     * first camera (a model the catalog names, or a device with a still-image interface).
     */
    private UsbDevice findCamera(String preferredName) {
        UsbDevice found = null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!ExperimentalCameraReader.isCamera(device)) {
                continue;
            }
            // equals is false for a null preferredName, so a null name always falls through to the
            // first camera.
            if (device.getDeviceName().equals(preferredName)) {
                return device;
            }
            // Keeps the first camera seen, in the map's iteration order, while the scan goes on
            // looking for the named one.
            if (found == null) {
                found = device;
            }
        }
        return found;
    }

    /** Asks for USB permission when it is missing, else opens the camera on its path. */
    private void connectCamera(UsbDevice device) {
        // While the photo cache is being cleared no connect starts; the clear reconnects after.
        if (!cacheClearGate.allowsWork()) {
            return;
        }
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        // kind only labels the status and the log here.
        CameraDriverFactory.Kind kind = CameraDriverFactory.kindFor(vendorId, productId);
        if (!usbManager.hasPermission(device)) {
            // False while a request for this device is already pending, so repeated attach events
            // do not stack permission dialogs.
            if (!cameraGate.beginPermissionRequest(device.getDeviceId())) {
                return;
            }
            showCameraState(CameraTransferCoordinator.State.WAITING_PERMISSION, kind,
                    vendorId, productId, null);
            // The answer comes back as ACTION_USB_PERMISSION, limited to this package;
            // FLAG_MUTABLE lets UsbManager add the device and the granted extras.
            PendingIntent permission = PendingIntent.getBroadcast(this, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                    PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(device, permission);
            return;
        }
        // The path is chosen from the ids alone, after permission, and the experimental path skips
        // beginOpen.
        if (CameraConnectionPolicy.pathFor(vendorId, productId)
                == CameraConnectionPolicy.Path.EXPERIMENTAL_MTP) {
            connectExperimentalMtp(device);
            return;
        }
        // False while an open for this device is already under way.
        if (!cameraGate.beginOpen(device.getDeviceId())) {
            return;
        }
        appendLog("正在连接相机 " + CameraModelCatalog.displayName(vendorId, productId)
                + "（" + kind + "）");
        int deviceId = device.getDeviceId();
        // The gate is checked again on the camera executor, because a cache clear may have started
        // between the click and this task; in that case the open is released without connecting.
        cameraExecutor.execute(() -> {
            if (cacheClearGate.allowsWork()) {
                cameraSessions.connect(deviceId);
            } else {
                cameraGate.completeOpen(deviceId);
            }
        });
    }

    /**
     * Branch point for cameras the direct PTP path does not list: ExperimentalCameraReader reads
     * them over MTP, or over a plain PTP session when MTP fails.
     */
    private void connectExperimentalMtp(UsbDevice device) {
        String status = CameraStatusFormatter.experimentalMtp(device.getVendorId(), device.getProductId());
        cameraStatusText.setText(status);
        appendLog(status);
        // Releases any pending permission entry, since this path never reaches beginOpen or
        // completeOpen.
        cameraGate.completePermissionRequest(device.getDeviceId());
        // Passes the watching flag as it stands now.
        experimentalReader.connect(device, cameraWatching);
    }

    /** Unplugging closes that device's session; the coordinator then reports DISCONNECTED. */
    private void onCameraDetached(UsbDevice device) {
        if (device == null) {
            return;
        }
        // Gate entries are cleared first, so a replug can connect while the old session is still
        // closing.
        cameraGate.clearDevice(device.getDeviceId());
        cameraSessions.cancelDevice(device.getDeviceId());
        // Disconnects the reader only when it holds this same device.
        if (experimentalReader.isDevice(device)) {
            experimentalReader.disconnect();
        }
    }

    /** Factory of DirectPtpSessionController: one coordinator over the device of that id. */
    private CameraSession createCameraSession(long token, int deviceId) {
        // The device is looked up again by id because the controller calls this later on
        // cameraExecutor; if it was unplugged meanwhile, the throw reaches onCreationFailed.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getDeviceId() == deviceId) {
                return new CameraSession(device);
            }
        }
        throw new IllegalStateException("USB device " + deviceId + " is no longer attached");
    }

    private void showCameraState(CameraTransferCoordinator.State state, CameraDriverFactory.Kind kind,
            int vendorId, int productId, Throwable failure) {
        // The full text goes to cameraStatusText, and the dashboard shows connected only for the
        // states the policy counts as connected.
        cameraStatusText.setText(CameraStatusFormatter.forState(state, kind, vendorId, productId, failure));
        cameraShortStatusText.setText(CameraDashboardStatus.shortLabel(
                DirectCameraStatePolicy.isDashboardConnected(state), vendorId, productId));
    }

    /** Whether a JPEG's bounds can be read; the pipeline's decoder probe. */
    private static boolean canDecodeBounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the header without allocating pixels; a file that cannot be
        // decoded leaves outWidth and outHeight at -1, so the check is false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * One camera connection: a coordinator importing through the pipeline into photoFolder(),
     * with the timing of the saved compatibility mode and the reconnect checkpoint of this camera.
     */
    private final class CameraSession implements DirectPtpSessionController.Session,
            CameraTransferCoordinator.Listener {
        private final UsbDevice device;
        private final int vendorId;
        private final int productId;
        private final CameraDriverFactory.Kind kind;
        /**
         * Built once per session; the driver supplier opens USB only when the coordinator calls
         * it.
         */
        private final CameraTransferCoordinator coordinator;
        /** Last state shown; main thread only. */
        private CameraTransferCoordinator.State shownState;
        /** Last event monitor state, for the field diagnostics. */
        private volatile CameraTransferCoordinator.EventMonitorState monitorState;

        CameraSession(UsbDevice device) {
            this.device = device;
            vendorId = device.getVendorId();
            productId = device.getProductId();
            kind = CameraDriverFactory.kindFor(vendorId, productId);
            // The serial is null when usbSerial cannot read it.
            CameraDeviceInfo info = new CameraDeviceInfo(vendorId, productId, usbSerial(device),
                    device.getManufacturerName(), device.getProductName());
            // The pipeline gets the target folder, the shared processed store, the decode probe,
            // handOnPhoto as the sink for each imported file, and the byte cap.
            CameraPhotoPipeline pipeline = new CameraPhotoPipeline(info, photoFolder(),
                    processedPhotoStore, MainActivity::canDecodeBounds, MainActivity.this::handOnPhoto,
                    MAX_CAMERA_PHOTO_BYTES);
            // The compatibility mode and kind are read here, at creation, into the coordinator's
            // profile.
            coordinator = CameraTransferCoordinator.createOwned(
                    () -> CameraDriverFactory.create(info, new UsbPtpTransport(
                            AndroidPtpUsbIo.open(usbManager, device), PTP_FIRST_TRANSACTION_ID,
                            PTP_TIMEOUT_MS, PTP_MAX_METADATA_BYTES)),
                    pipeline,
                    () -> prefs.getBoolean(TransferPreferences.KEY_AUTO_UPLOAD, true),
                    this,
                    CameraCompatibilityPolicy.profileFor(
                            TransferPreferences.cameraCompatibility(MainActivity.this), kind),
                    TransientCameraReconnectRegistry.checkpoint(info, Clock.systemUTC()));
        }

        @Override
        public void connect() {
            // Applied before connect, so the coordinator already follows the checkbox when it
            // starts.
            coordinator.setWatching(cameraWatching);
            coordinator.connect();
        }

        @Override
        public CompletionStage<Void> closeAsync() {
            return coordinator.closeAsync();
        }

        @Override
        public int deviceId() {
            return device.getDeviceId();
        }

        @Override
        public void onStateChanged(CameraTransferCoordinator.State current, Throwable failure) {
            // Every state after CONNECTING and BUILDING_BASELINE, failures included, ends the open
            // in the gate, so a new connect for the device can begin.
            if (current != CameraTransferCoordinator.State.CONNECTING
                    && current != CameraTransferCoordinator.State.BUILDING_BASELINE) {
                cameraGate.completeOpen(device.getDeviceId());
            }
            // Called from the coordinator's side; the view work is posted to the main thread.
            mainHandler.post(() -> showState(current, failure));
        }

        @Override
        public void onEventMonitorChanged(CameraTransferCoordinator.EventMonitorState monitorState) {
            // Volatile, since diagnostics read it on the main thread.
            this.monitorState = monitorState;
            // appendLog posts itself when called off the main thread.
            appendLog("相机事件监听：" + monitorState);
        }

        @Override
        public void onUnsupportedPhoto(CameraObjectMetadata metadata) {
            appendLog(CameraStatusFormatter.rawOnly() + "：" + metadata.fileName());
        }

        /** A session that another has replaced shows nothing more. */
        private void showState(CameraTransferCoordinator.State state, Throwable failure) {
            CameraSession current = cameraSessions.currentSession();
            // With no current session the state still shows, so the last DISCONNECTED is displayed
            // after the session is gone.
            if (current != null && current != this) {
                return;
            }
            CameraTransferCoordinator.State previous = shownState;
            shownState = state;
            showCameraState(state, kind, vendorId, productId, failure);
            // Each photo or read passes DOWNLOADING back to LISTENING; only other changes are logged.
            boolean routine = state == CameraTransferCoordinator.State.DOWNLOADING
                    || (state == CameraTransferCoordinator.State.LISTENING
                    && (previous == CameraTransferCoordinator.State.DOWNLOADING
                    || previous == CameraTransferCoordinator.State.LISTENING));
            if (!routine) {
                appendLog(cameraStatusText.getText().toString());
            }
            if (failure != null) {
                String diagnostic = CameraStatusFormatter.diagnosticForLog(failure);
                // An empty diagnostic falls back to the exception message passed through
                // safeErrorDetail.
                appendLog(diagnostic.isEmpty()
                        ? "相机错误：" + ComputerConnectionStatusFormatter.safeErrorDetail(failure.getMessage())
                        : diagnostic);
            }
            // The guidance appears only when LISTENING is first reached, for example after
            // connecting, and not after each download.
            if (state == CameraTransferCoordinator.State.LISTENING && !routine
                    && CameraStatusFormatter.shouldShowUsbShootingLockGuidance(kind, vendorId, productId)) {
                appendLog(CameraStatusFormatter.usbShootingLockGuidance());
            }
        }
    }

    private static String usbSerial(UsbDevice device) {
        try {
            // May throw SecurityException when the app lacks permission for the device.
            return device.getSerialNumber();
        } catch (SecurityException e) {
            // Without permission Android hides the serial; the checkpoint then keys by ids and model.
            return null;
        }
    }

    // ---- Print count, field diagnostics and clearing the photo cache ----

    private static final int[] PRINT_COUNT_ROW_IDS = {
            R.id.printCountRow1, R.id.printCountRow2, R.id.printCountRow3,
            R.id.printCountRow4, R.id.printCountRow5};

    /**
     * Every count button in row order; each carries its count as its tag, which
     * refreshPrintCountButtons reads.
     */
    private final List<Button> printCountButtons = new ArrayList<>();
    private final FieldDiagnosticChecklist fieldChecklist = new FieldDiagnosticChecklist();
    /**
     * Shared by connectCamera, its camera executor task and clearPhotoCache; while a clear runs,
     * allowsWork is false.
     */
    private final CameraCacheClearGate cacheClearGate = new CameraCacheClearGate();
    private boolean morePrintCountsExpanded;
    private Button morePrintCountsButton;
    /**
     * Written by the heartbeat receiver and read for diagnostics, both on the main thread.
     */
    private boolean computerConnected;
    /**
     * The last outbox count read for diagnostics; fieldReport uses this stored value, not a fresh
     * read.
     */
    private int fieldPendingPhotos;

    private void setUpPrintCountAndDiagnostics() {
        morePrintCountsButton = findViewById(R.id.morePrintCountsButton);
        for (int row = 0; row < PRINT_COUNT_ROW_IDS.length; row++) {
            LinearLayout rowLayout = findViewById(PRINT_COUNT_ROW_IDS[row]);
            // A weight sum of 5 with weight 1 per button gives each button a fifth of the row, so
            // a row with fewer counts leaves empty space.
            rowLayout.setWeightSum(5);
            for (int count : PrintCountLayoutPolicy.countsForRow(row)) {
                Button button = new Button(this);
                button.setText(String.valueOf(count));
                button.setTag(count);
                button.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                button.setOnClickListener(v -> {
                    // The count is saved; handOnPhoto reads it for the next photo it queues.
                    prefs.edit().putInt(TransferPreferences.KEY_SELECTED_PRINT_COUNT, count).apply();
                    refreshPrintCountButtons();
                });
                rowLayout.addView(button);
                printCountButtons.add(button);
            }
        }
        morePrintCountsButton.setOnClickListener(v -> {
            morePrintCountsExpanded = !morePrintCountsExpanded;
            refreshPrintCountButtons();
        });
        // Paints the stored selection and the folding once at start.
        refreshPrintCountButtons();

        findViewById(R.id.moreActionsButton).setOnClickListener(v -> showFieldDiagnostics());
        findViewById(R.id.clearCacheButton).setOnClickListener(v -> clearPhotoCache());

        // Identity lines go to the log once at start; the diagnostics report leaves them out.
        // The app holds no READ_PHONE_STATE, so it never reads an IMEI itself.
        boolean phoneStateGranted = checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        // The formatter gets the SDK level, whether the phone-state permission is held, and the
        // stored local device id (empty when unset).
        for (String line : DeviceIdentityLogFormatter.formatIdentityLines(Build.VERSION.SDK_INT,
                phoneStateGranted, null,
                prefs.getString(TransferPreferences.KEY_LOCAL_DEVICE_ID, ""), null)) {
            appendLog(line);
        }
    }

    /** Selection, colours and folding of the count buttons, and the "more" label. */
    private void refreshPrintCountButtons() {
        // Read from preferences on each refresh, so every button is repainted from the saved
        // choice.
        int selected = TransferPreferences.selectedPrintCount(this);
        for (Button button : printCountButtons) {
            int count = (Integer) button.getTag();
            boolean isSelected = count == selected;
            button.setTextColor(PrintCountButtonStyle.textColor(count, isSelected));
            // Selection wins over zero: a selected 0 uses the selected background.
            button.setBackgroundResource(isSelected ? R.drawable.print_count_button_selected
                    : count == 0 ? R.drawable.print_count_button_zero
                    : R.drawable.print_count_button_normal);
        }
        for (int row = 0; row < PRINT_COUNT_ROW_IDS.length; row++) {
            int[] counts = PrintCountLayoutPolicy.countsForRow(row);
            // A row folds only while collapsed and when its first count is a "more" count; a row
            // with no counts always stays visible.
            boolean folded = !morePrintCountsExpanded && counts.length > 0
                    && PrintCountLayoutPolicy.isMoreCount(counts[0]);
            findViewById(PRINT_COUNT_ROW_IDS[row]).setVisibility(folded ? View.GONE : View.VISIBLE);
        }
        // The label depends on both the selected count and whether the rows are expanded.
        morePrintCountsButton.setText(
                PrintCountLayoutPolicy.moreButtonLabel(selected, morePrintCountsExpanded));
    }

    private void showFieldDiagnostics() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_field_diagnostics);
        ((TextView) dialog.findViewById(R.id.fieldDeviceSummaryText)).setText(
                "APP版本：" + appVersionName() + "\n手机：" + phoneModel() + "\nAndroid：" + androidVersion());
        // Taken once when the dialog opens; copy and share reuse this list, so a device plugged in
        // later appears only after reopening.
        List<String> usbDevices = usbDeviceLines();
        ((TextView) dialog.findViewById(R.id.fieldUsbDetailsText)).setText(usbDevices.isEmpty()
                ? getString(R.string.field_no_usb_device) : String.join("\n", usbDevices));
        ((TextView) dialog.findViewById(R.id.fieldCameraGuideText)).setText(fieldCameraGuide());
        TextView runtimeText = dialog.findViewById(R.id.fieldRuntimeText);
        refreshFieldRuntime(runtimeText);

        // checkIds[i] pairs with Item.values()[i] by position, so the enum needs at least five
        // items, in this order.
        int[] checkIds = {R.id.fieldShutterCheckButton, R.id.fieldSingleCheckButton,
                R.id.fieldBurstCheckButton, R.id.fieldReconnectCheckButton, R.id.fieldUploadCheckButton};
        FieldDiagnosticChecklist.Item[] items = FieldDiagnosticChecklist.Item.values();
        List<Runnable> checkRefreshers = new ArrayList<>();
        for (int i = 0; i < checkIds.length; i++) {
            FieldDiagnosticChecklist.Item item = items[i];
            Button button = dialog.findViewById(checkIds[i]);
            // The button's starting colours are kept for items that are not yet tested.
            ColorStateList untestedColors = button.getTextColors();
            Runnable refresh = () -> {
                button.setText(fieldChecklist.label(item));
                FieldDiagnosticChecklist.State state = fieldChecklist.state(item);
                if (state == FieldDiagnosticChecklist.State.PASS) {
                    button.setTextColor(getColor(R.color.field_pass));
                } else if (state == FieldDiagnosticChecklist.State.FAIL) {
                    button.setTextColor(getColor(R.color.field_fail));
                } else {
                    button.setTextColor(untestedColors);
                }
            };
            // Paints the current state at once, so reopening the dialog shows earlier results.
            refresh.run();
            checkRefreshers.add(refresh);
            button.setOnClickListener(v -> {
                // advance moves the item to its next state, and the button is repainted right
                // after.
                fieldChecklist.advance(item);
                refresh.run();
            });
        }
        dialog.findViewById(R.id.fieldResetButton).setOnClickListener(v -> {
            // Repaints every button, since reset touches all items.
            fieldChecklist.reset();
            for (Runnable refresh : checkRefreshers) {
                refresh.run();
            }
        });
        // The same actions as the main screen's connect and read latest buttons.
        dialog.findViewById(R.id.fieldConnectButton).setOnClickListener(v -> {
            // The runtime refresh runs right after the click, so a connect that finishes later
            // shows only on the next refresh.
            findViewById(R.id.connectCameraButton).performClick();
            refreshFieldRuntime(runtimeText);
        });
        dialog.findViewById(R.id.fieldReadLatestButton).setOnClickListener(v -> {
            findViewById(R.id.scanLatestButton).performClick();
            refreshFieldRuntime(runtimeText);
        });
        dialog.findViewById(R.id.fieldCopyReportButton).setOnClickListener(v -> {
            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            // The report is built at click time, with the current runtime values and log.
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    getString(R.string.field_diagnostics_title), fieldReport(usbDevices)));
            appendLog("已复制诊断报告");
        });
        dialog.findViewById(R.id.fieldShareReportButton).setOnClickListener(v -> {
            // Sends the same report text as the copy button through the system chooser.
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, fieldReport(usbDevices));
            startActivity(Intent.createChooser(send, getString(R.string.field_share_report)));
        });
        dialog.findViewById(R.id.fieldCloseButton).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /** The pending count is read off the main thread, then the runtime text is written. */
    private void refreshFieldRuntime(TextView runtimeText) {
        withPendingCount(shown -> {
            // Stored so fieldReport uses the count from the last refresh.
            fieldPendingPhotos = shown;
            // An empty USB list is enough here, since only runtime fields are shown.
            FieldDiagnosticReport.Snapshot snapshot = fieldSnapshot(new ArrayList<>());
            runtimeText.setText("相机会话：" + snapshot.cameraState
                    + "\n事件监听：" + snapshot.eventState
                    + "\n自动检测：" + (snapshot.autoWatch ? "是" : "否")
                    + "\n自动上传：" + (snapshot.autoUpload ? "是" : "否")
                    + "\n待处理照片：" + snapshot.pendingPhotos
                    + "\n电脑连接：" + (snapshot.computerConnected ? "是" : "否"));
        });
    }

    private String fieldReport(List<String> usbDevices) {
        // Built from the current snapshot each time it is called.
        return FieldDiagnosticReport.build(fieldSnapshot(usbDevices));
    }

    private FieldDiagnosticReport.Snapshot fieldSnapshot(List<String> usbDevices) {
        return new FieldDiagnosticReport.Snapshot(
                appVersionName(),
                phoneModel(),
                androidVersion(),
                usbDevices,
                cameraStateForDiagnostics(),
                eventMonitorStateForDiagnostics(),
                ((CompoundButton) findViewById(R.id.autoWatchCheck)).isChecked(),
                ((CompoundButton) findViewById(R.id.autoUploadCheck)).isChecked(),
                fieldPendingPhotos,
                computerConnected,
                fieldCameraGuide(),
                fieldChecklist.summary(),
                String.join("\n", logLines));
    }

    private String appVersionName() {
        try {
            // Falls back to "-" when the package lookup fails.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "-";
        }
    }

    private static String phoneModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static String androidVersion() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /** One line per attached USB device: its id, its model name when known, and permission. */
    private List<String> usbDeviceLines() {
        List<String> lines = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            String name = CameraModelCatalog.displayName(device.getVendorId(), device.getProductId());
            // Ids are masked to 16 bits and printed as four hex digits, for example vendor 4660
            // prints as 1234; an unknown model falls back to the device's path name.
            lines.add(String.format(Locale.US, "%04X:%04X %s（%s）",
                    device.getVendorId() & 0xFFFF, device.getProductId() & 0xFFFF,
                    name == null ? device.getDeviceName() : name,
                    usbManager.hasPermission(device) ? "已授权" : "未授权"));
        }
        return lines;
    }

    /** The settings guide of the current camera, or of the first attached USB device. */
    private String fieldCameraGuide() {
        UsbDevice camera = currentCameraDevice();
        if (camera == null) {
            // Falls back to the first device UsbManager lists, camera or not.
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                camera = device;
                break;
            }
        }
        if (camera == null) {
            return getString(R.string.field_no_usb_device);
        }
        return CameraFieldGuide.forCamera(camera.getVendorId(), camera.getProductId(),
                CameraDriverFactory.kindFor(camera.getVendorId(), camera.getProductId()));
    }

    /**
     * Clears the imported photos once the camera sessions are closed; camera connects and imports
     * wait for the gate (connectCamera checks it). The upload outbox keeps its own copies.
     */
    private void clearPhotoCache() {
        // Filled by deletePhotoFiles and read in the completion post: index 0 counts deleted
        // files, index 1 counts failures.
        int[] result = new int[2];
        // The gate is given the session closer, both executors, the delete step and the completion
        // step; until it finishes, connectCamera's checks refuse new connects.
        boolean started = cacheClearGate.startClear(
                this::closeCameraSessions,
                cameraExecutor,
                uploadExecutor,
                () -> deletePhotoFiles(photoFolder(), result),
                () -> mainHandler.post(() -> {
                    // For example, 12 deleted with none failed gives the short message; 10 deleted
                    // and 2 failed adds the failure count.
                    String message = result[1] == 0
                            ? "已清除照片缓存：" + result[0] + " 个文件"
                            : "已清除照片缓存：" + result[0] + " 个文件，" + result[1] + " 个未能删除";
                    statusText.setText(message);
                    appendLog(message);
                    // The shown photo may be among the deleted files, so the preview is dropped.
                    latestPhoto = null;
                    latestImage.setImageDrawable(null);
                    latestPhotoText.setText("");
                    // The clear closed every session, so the first attached camera is connected
                    // again.
                    UsbDevice camera = findCamera(null);
                    if (camera != null) {
                        connectCamera(camera);
                    }
                }));
        if (started) {
            // When started is false, the status text is left as it was.
            statusText.setText("正在清除照片缓存…");
        }
    }

    /** Counts deleted files in result[0] and files that could not be deleted in result[1]. */
    private static void deletePhotoFiles(File folder, int[] result) {
        File[] files = folder.listFiles();
        // A folder that cannot be listed adds nothing to either counter.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subfolders are emptied recursively and then removed; only files are counted, never
            // the folders themselves.
            if (file.isDirectory()) {
                deletePhotoFiles(file, result);
                file.delete();
            } else if (file.delete()) {
                result[0]++;
            } else {
                result[1]++;
            }
        }
    }

    /** The USB device of the current camera session, or null. */
    private UsbDevice currentCameraDevice() {
        CameraSession session = cameraSessions.currentSession();
        // Reads the session's device field directly, since the class is nested.
        return session == null ? null : session.device;
    }

    private String cameraStateForDiagnostics() {
        CameraSession session = cameraSessions.currentSession();
        // The name of the coordinator's current state, or the not-connected label.
        return session == null ? "未连接" : session.coordinator.state().name();
    }

    private String eventMonitorStateForDiagnostics() {
        CameraSession session = cameraSessions.currentSession();
        // The monitor state stays null until the coordinator first reports it, shown as "-".
        return session == null ? "未连接"
                : session.monitorState == null ? "-" : session.monitorState.name();
    }

    /** Closes every camera session, the experimental reader's too; completes when they are closed. */
    private CompletionStage<Void> closeCameraSessions() {
        // Completes only when both the direct sessions and the experimental reader have closed;
        // the combined value is discarded.
        return cameraSessions.closeAll().thenCombine(experimentalReader.disconnectAsync(), (a, b) -> null);
    }

    /**
     * The manifest fetched by checkForUpdate.
     */
    private static final String UPDATE_MANIFEST_URL = "https://updates.example/android/latest.json";

    private Button checkUpdateButton;
    /**
     * Shared by the update check and by clearPhotoCache.
     */
    private TextView statusText;

    private void setUpUpdateCheck() {
        checkUpdateButton = findViewById(R.id.checkUpdateButton);
        statusText = findViewById(R.id.statusText);
        checkUpdateButton.setOnClickListener(v -> {
            // Disabled until checkForUpdate enables it again on the main thread, so the button
            // starts one check at a time.
            checkUpdateButton.setEnabled(false);
            statusText.setText("正在检查更新…");
            // A plain thread, not an executor, so a long download does not hold up outbox or
            // camera work.
            new Thread(this::checkForUpdate, "update-check").start();
        });
    }

    /**
     * Fetches and validates the hosted manifest; a newer version is downloaded into the cache,
     * verified against the manifest's size and SHA-256 and handed to the system installer. Any
     * failure is shown in statusText and leaves no downloaded file behind.
     */
    private void checkForUpdate() {
        File apk = null;
        String shown;
        try {
            // The installed versionCode is what the manifest is compared against.
            PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), 0);
            AndroidUpdateManifest manifest =
                    AndroidUpdateManifest.parse(fetchUpdateText(UPDATE_MANIFEST_URL));
            // When the manifest is not newer, nothing is downloaded.
            if (!manifest.isNewerThan(installed.versionCode)) {
                shown = "已是最新版本 " + installed.versionName;
            } else {
                String offer = "发现新版本 " + manifest.versionName + "\n"
                        + manifest.formatReleaseNotes();
                // Posted before the download starts, so the notes show while it runs.
                showUpdateStatus(offer + "\n正在下载更新…");
                // The target sits under cache/updates and takes the file name the manifest gives.
                apk = new File(new File(getCacheDir(), "updates"), manifest.fileName);
                HttpURLConnection conn = openUpdateConnection(manifest.downloadUrl);
                try {
                    // The connection is closed in finally whether verification passes or throws.
                    AndroidUpdatePackageVerifier.saveAndVerify(conn.getInputStream(), apk, manifest);
                } finally {
                    conn.disconnect();
                }
                // Reached only after saveAndVerify has returned without throwing.
                handToInstaller(apk, manifest.fileName);
                shown = offer + "\n安装包已校验，请在系统安装界面确认安装";
            }
        } catch (Exception e) {
            // Any exception, including one from the installer hand-off, deletes the target file
            // once a download was set up.
            if (apk != null) {
                apk.delete();
            }
            shown = "检查更新失败：" + ComputerConnectionStatusFormatter.safeErrorDetail(e.getMessage());
        }
        // Posted and logged on the main thread, since both calls hand their work to mainHandler.
        showUpdateStatus(shown);
        appendLog(shown);
        // Re-enabled on the main thread whatever the outcome.
        mainHandler.post(() -> checkUpdateButton.setEnabled(true));
    }

    private void showUpdateStatus(String text) {
        mainHandler.post(() -> statusText.setText(text));
    }

    private static HttpURLConnection openUpdateConnection(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        // Ten seconds to connect and thirty between reads, longer than the five-second status
        // checks.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        int code = conn.getResponseCode();
        // A non-200 reply disconnects before throwing, because the caller never receives the
        // connection to close.
        if (code != 200) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        return conn;
    }

    private static String fetchUpdateText(String address) throws IOException {
        HttpURLConnection conn = openUpdateConnection(address);
        try {
            // Both the manifest body and the status check body go through readBody.
            return FtpPhotoUploader.readBody(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Writes the verified APK into a PackageInstaller session and commits it; the session's
     * status comes back to a receiver of its own, which opens the system's confirmation screen.
     */
    private void handToInstaller(File apk, String name) throws IOException {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // A full install session for the whole APK.
        int sessionId = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite(name, 0, apk.length())) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // fsync flushes the written bytes into the session before it is committed.
                session.fsync(out);
            } catch (IOException | RuntimeException e) {
                // A failed write abandons the session before the error is rethrown to
                // checkForUpdate.
                session.abandon();
                throw e;
            }
            // The action includes the session id, so each session's status reaches only its own
            // receiver.
            String action = getPackageName() + ".UPDATE_INSTALL_STATUS." + sessionId;
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing status extra counts as success.
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                            PackageInstaller.STATUS_SUCCESS);
                    // Pending user action opens the system confirmation screen and keeps the
                    // receiver for the final status.
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
                        return;
                    }
                    // Any final status unregisters this one-shot receiver; a success shows nothing
                    // more.
                    unregisterReceiver(this);
                    if (status != PackageInstaller.STATUS_SUCCESS) {
                        statusText.setText("安装未完成：" + ComputerConnectionStatusFormatter.safeErrorDetail(
                                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
                    }
                }
            }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            // The session id as request code gives each session its own PendingIntent;
            // FLAG_MUTABLE lets the installer add the status extras.
            PendingIntent statusIntent = PendingIntent.getBroadcast(this, sessionId,
                    new Intent(action).setPackage(getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Commit returns at once; the result arrives later at the receiver registered above.
            session.commit(statusIntent.getIntentSender());
        }
    }
}
