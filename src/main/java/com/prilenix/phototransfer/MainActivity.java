package com.prilenix.phototransfer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one screen: pairing with the computer, the transfer service, upload settings and the log.
 * Network work runs on the upload executor, camera work on the camera executor; views are only
 * touched on the main thread.
 */
public class MainActivity extends Activity {
    private static final int MAX_LOG_LINES = 500;
    private static final int DEFAULT_FTP_PORT = 2121;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    private final TransferRunState runState = new TransferRunState();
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
    private File latestPhoto;

    private final BroadcastReceiver heartbeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long latencyMs = intent.getLongExtra(TransferForegroundService.EXTRA_LATENCY_MS, -1L);
            if (latencyMs >= 0) {
                networkLatencyText.setText("延迟 " + latencyMs + " ms");
            } else {
                String error = intent.getStringExtra(TransferForegroundService.EXTRA_ERROR);
                networkLatencyText.setText("延迟 --");
                computerConnectionText.setText(ComputerConnectionStatusFormatter.failed(error));
                appendLog(ComputerConnectionStatusFormatter.failed(error));
            }
            refreshUploadQueueStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = TransferPreferences.prefs(this);

        serverUrlEdit = findViewById(R.id.serverUrlEdit);
        tokenEdit = findViewById(R.id.tokenEdit);
        startMainButton = findViewById(R.id.startMainButton);
        computerConnectionText = findViewById(R.id.computerConnectionText);
        networkLatencyText = findViewById(R.id.networkLatencyText);
        uploadQueueStatusText = findViewById(R.id.uploadQueueStatusText);
        logText = findViewById(R.id.logText);

        setUpConnection();
        setUpUploadSettings();
        setUpLatestPhoto();
        setUpUpdateCheck();
        findViewById(R.id.clearOldLogButton).setOnClickListener(v -> {
            logLines.clear();
            logText.setText("");
        });
        registerReceiver(heartbeatReceiver,
                new IntentFilter(TransferForegroundService.BROADCAST_HEARTBEAT),
                Context.RECEIVER_NOT_EXPORTED);
        refreshUploadQueueStatus();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(heartbeatReceiver);
        uploadExecutor.shutdownNow();
        cameraExecutor.shutdownNow();
        super.onDestroy();
    }

    private void setUpConnection() {
        serverUrlEdit.setText(prefs.getString(TransferPreferences.KEY_SERVER_URL, ""));
        tokenEdit.setText(prefs.getString(TransferPreferences.KEY_TOKEN, ""));
        saveOnChange(serverUrlEdit, TransferPreferences.KEY_SERVER_URL);
        saveOnChange(tokenEdit, TransferPreferences.KEY_TOKEN);

        startMainButton.setText(runState.buttonText());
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
            startMainButton.setText(runState.buttonText());
        });

        findViewById(R.id.testButton).setOnClickListener(v -> testComputerConnection());

        CompoundButton autoSearchIpSwitch = findViewById(R.id.autoSearchIpSwitch);
        autoSearchIpSwitch.setChecked(prefs.getBoolean(TransferPreferences.KEY_AUTO_SEARCH_IP, true));
        autoSearchIpSwitch.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean(TransferPreferences.KEY_AUTO_SEARCH_IP, checked).apply());
        findViewById(R.id.autoScanServerButton).setOnClickListener(v -> searchComputer());

        findViewById(R.id.retryPendingUploadsButton).setOnClickListener(v -> {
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
        autoUploadCheck.setChecked(prefs.getBoolean(TransferPreferences.KEY_AUTO_UPLOAD, true));
        autoUploadCheck.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean(TransferPreferences.KEY_AUTO_UPLOAD, checked).apply());

        RadioGroup receiveQualityGroup = findViewById(R.id.receiveQualityGroup);
        String quality = prefs.getString(TransferPreferences.KEY_RECEIVE_QUALITY,
                ImageQualityPolicy.QUALITY_ORIGINAL);
        receiveQualityGroup.check(ImageQualityPolicy.QUALITY_HIGH.equals(quality) ? R.id.receiveHighRadio
                : ImageQualityPolicy.QUALITY_MEDIUM.equals(quality) ? R.id.receiveMediumRadio
                : R.id.receiveOriginalRadio);
        receiveQualityGroup.setOnCheckedChangeListener((group, checkedId) -> prefs.edit()
                .putString(TransferPreferences.KEY_RECEIVE_QUALITY,
                        checkedId == R.id.receiveHighRadio ? ImageQualityPolicy.QUALITY_HIGH
                                : checkedId == R.id.receiveMediumRadio ? ImageQualityPolicy.QUALITY_MEDIUM
                                : ImageQualityPolicy.QUALITY_ORIGINAL)
                .apply());

        CompoundButton compressSwitch = findViewById(R.id.compressSwitch);
        compressSwitch.setChecked(prefs.getBoolean(TransferPreferences.KEY_COMPRESS, false));
        compressSwitch.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean(TransferPreferences.KEY_COMPRESS, checked).apply());

        NumberPicker uploadTimeoutPicker = findViewById(R.id.uploadTimeoutPicker);
        uploadTimeoutPicker.setMinValue(TransferPreferences.MIN_UPLOAD_TIMEOUT_SECONDS);
        uploadTimeoutPicker.setMaxValue(TransferPreferences.MAX_UPLOAD_TIMEOUT_SECONDS);
        uploadTimeoutPicker.setValue(TransferPreferences.uploadTimeoutSeconds(this));
        uploadTimeoutPicker.setOnValueChangedListener((picker, oldValue, newValue) -> prefs.edit()
                .putInt(TransferPreferences.KEY_UPLOAD_TIMEOUT_SECONDS,
                        TransferPreferences.clampUploadTimeoutSeconds(newValue))
                .apply());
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
                prefs.edit().putString(key, s.toString().trim()).apply();
            }
        });
    }

    private UploadSettingsSnapshot currentSettings() {
        return new UploadSettingsSnapshot(
                serverUrlEdit.getText().toString().trim(),
                tokenEdit.getText().toString().trim(),
                prefs.getBoolean(TransferPreferences.KEY_AUTO_SEARCH_IP, true),
                TransferPreferences.selectedPrintCount(this));
    }

    /** Asks the receiver's status with the pairing code; the FTP port it reports is kept. */
    private void testComputerConnection() {
        UploadSettingsSnapshot settings = currentSettings();
        computerConnectionText.setText("正在连接电脑…");
        uploadExecutor.execute(() -> {
            String message;
            try {
                URL url = new URL(settings.serverUrl() + "/receiver/client/status");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("X-Prilenix-Token", settings.token());
                try {
                    int code = conn.getResponseCode();
                    if (code != 200) {
                        throw new IOException("HTTP " + code);
                    }
                    JSONObject status = new JSONObject(FtpPhotoUploader.readBody(conn.getInputStream()));
                    int ftpPort = status.optInt("ftpPort", DEFAULT_FTP_PORT);
                    prefs.edit().putInt(TransferPreferences.KEY_FTP_PORT, ftpPort).apply();
                    message = ComputerConnectionStatusFormatter.connected(
                            url.getHost(), ftpPort, status.optBoolean("ready", false));
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                message = ComputerConnectionStatusFormatter.failed(e.getMessage());
            }
            String shown = message;
            mainHandler.post(() -> {
                computerConnectionText.setText(shown);
                appendLog(shown);
            });
        });
    }

    private void searchComputer() {
        String token = tokenEdit.getText().toString().trim();
        appendLog("正在局域网内搜索电脑…");
        uploadExecutor.execute(() -> {
            String host;
            try {
                host = LanComputerDiscovery.discoverReceiverHost(
                        token, TransferForegroundService.RECEIVER_STATUS_PORT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            mainHandler.post(() -> {
                if (host == null) {
                    appendLog("未找到电脑，请确认电脑端已打开且配对码正确");
                    return;
                }
                String url = "http://" + host + ":" + TransferForegroundService.RECEIVER_STATUS_PORT;
                serverUrlEdit.setText(url);
                appendLog("已找到电脑 " + url);
            });
        });
    }

    private void refreshUploadQueueStatus() {
        uploadExecutor.execute(() -> {
            int pending;
            try {
                pending = ReliableUploadScheduler.openOutbox(this).pendingCount();
            } catch (IOException e) {
                pending = 0;
            }
            int shown = pending;
            mainHandler.post(() -> uploadQueueStatusText.setText(
                    shown == 0 ? "没有待上传照片" : shown + " 张照片等待上传"));
        });
    }

    private void setUpLatestPhoto() {
        latestImage = findViewById(R.id.latestImage);
        latestPhotoText = findViewById(R.id.latestPhotoText);
        RadioGroup previewQualityGroup = findViewById(R.id.previewQualityGroup);
        String quality = prefs.getString(TransferPreferences.KEY_PREVIEW_QUALITY,
                ImageQualityPolicy.QUALITY_MEDIUM);
        previewQualityGroup.check(ImageQualityPolicy.QUALITY_LOW.equals(quality) ? R.id.previewLowRadio
                : ImageQualityPolicy.QUALITY_HIGH.equals(quality) ? R.id.previewHighRadio
                : R.id.previewMediumRadio);
        previewQualityGroup.setOnCheckedChangeListener((group, checkedId) -> prefs.edit()
                .putString(TransferPreferences.KEY_PREVIEW_QUALITY,
                        checkedId == R.id.previewLowRadio ? ImageQualityPolicy.QUALITY_LOW
                                : checkedId == R.id.previewHighRadio ? ImageQualityPolicy.QUALITY_HIGH
                                : ImageQualityPolicy.QUALITY_MEDIUM)
                .apply());
        latestImage.setOnClickListener(v -> {
            if (latestPhoto != null) {
                PreviewActivity.start(this, latestPhoto.getAbsolutePath(), latestPhoto.getName());
            }
        });
    }

    /** Folder in the app's storage that imported photos are written to. */
    File photoFolder() {
        File folder = new File(getFilesDir(), "camera_photos");
        folder.mkdirs();
        return folder;
    }

    /**
     * Shows an imported photo as the latest one and, when autoUpload holds, queues it for the
     * transfer service with the settings of this moment. Callable from any thread.
     */
    void handOnPhoto(File file, boolean autoUpload) {
        int printCount = TransferPreferences.selectedPrintCount(this);
        String receiveQuality = prefs.getString(TransferPreferences.KEY_RECEIVE_QUALITY,
                ImageQualityPolicy.QUALITY_ORIGINAL);
        boolean compress = prefs.getBoolean(TransferPreferences.KEY_COMPRESS, false);
        int previewSize = ImageQualityPolicy.previewMaxDimension(prefs.getString(
                TransferPreferences.KEY_PREVIEW_QUALITY, ImageQualityPolicy.QUALITY_MEDIUM));
        if (autoUpload) {
            uploadExecutor.execute(() -> {
                try {
                    ReliableUploadScheduler.enqueue(this,
                            file.getAbsolutePath() + "@" + file.lastModified() + ":" + file.length(),
                            file.getName(), printCount, ftpPort(), receiveQuality, compress,
                            () -> new FileInputStream(file));
                    appendLog("已加入上传队列：" + file.getName());
                } catch (IOException e) {
                    appendLog("加入上传队列失败：" + file.getName() + "："
                            + ComputerConnectionStatusFormatter.safeErrorDetail(e.getMessage()));
                }
                refreshUploadQueueStatus();
            });
        }
        cameraExecutor.execute(() -> {
            Bitmap preview = UploadImagePreparer.decodePreviewFromPath(file.getAbsolutePath(), previewSize);
            mainHandler.post(() -> {
                latestPhoto = file;
                latestPhotoText.setText(file.getName());
                if (preview != null) {
                    latestImage.setImageBitmap(preview);
                }
            });
        });
    }

    int ftpPort() {
        return prefs.getInt(TransferPreferences.KEY_FTP_PORT, DEFAULT_FTP_PORT);
    }

    /** Thread-safe: lines from worker threads are posted to the main thread. */
    void appendLog(String line) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> appendLog(line));
            return;
        }
        logLines.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + line);
        while (logLines.size() > MAX_LOG_LINES) {
            logLines.remove(0);
        }
        logText.setText(String.join("\n", logLines));
    }

    private static final String UPDATE_MANIFEST_URL = "https://updates.example/android/latest.json";

    private Button checkUpdateButton;
    private TextView statusText;

    private void setUpUpdateCheck() {
        checkUpdateButton = findViewById(R.id.checkUpdateButton);
        statusText = findViewById(R.id.statusText);
        checkUpdateButton.setOnClickListener(v -> {
            checkUpdateButton.setEnabled(false);
            statusText.setText("正在检查更新…");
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
            PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), 0);
            AndroidUpdateManifest manifest =
                    AndroidUpdateManifest.parse(fetchUpdateText(UPDATE_MANIFEST_URL));
            if (!manifest.isNewerThan(installed.versionCode)) {
                shown = "已是最新版本 " + installed.versionName;
            } else {
                String offer = "发现新版本 " + manifest.versionName + "\n"
                        + manifest.formatReleaseNotes();
                showUpdateStatus(offer + "\n正在下载更新…");
                apk = new File(new File(getCacheDir(), "updates"), manifest.fileName);
                HttpURLConnection conn = openUpdateConnection(manifest.downloadUrl);
                try {
                    AndroidUpdatePackageVerifier.saveAndVerify(conn.getInputStream(), apk, manifest);
                } finally {
                    conn.disconnect();
                }
                handToInstaller(apk, manifest.fileName);
                shown = offer + "\n安装包已校验，请在系统安装界面确认安装";
            }
        } catch (Exception e) {
            if (apk != null) {
                apk.delete();
            }
            shown = "检查更新失败：" + ComputerConnectionStatusFormatter.safeErrorDetail(e.getMessage());
        }
        String message = shown;
        showUpdateStatus(message);
        appendLog(message);
        mainHandler.post(() -> checkUpdateButton.setEnabled(true));
    }

    private void showUpdateStatus(String text) {
        mainHandler.post(() -> statusText.setText(text));
    }

    private static HttpURLConnection openUpdateConnection(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        int code = conn.getResponseCode();
        if (code != 200) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        return conn;
    }

    private static String fetchUpdateText(String address) throws IOException {
        HttpURLConnection conn = openUpdateConnection(address);
        try {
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
                session.fsync(out);
            } catch (IOException | RuntimeException e) {
                session.abandon();
                throw e;
            }
            String action = getPackageName() + ".UPDATE_INSTALL_STATUS." + sessionId;
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                            PackageInstaller.STATUS_SUCCESS);
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
                        return;
                    }
                    unregisterReceiver(this);
                    if (status != PackageInstaller.STATUS_SUCCESS) {
                        statusText.setText("安装未完成：" + ComputerConnectionStatusFormatter.safeErrorDetail(
                                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
                    }
                }
            }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            PendingIntent statusIntent = PendingIntent.getBroadcast(this, sessionId,
                    new Intent(action).setPackage(getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(statusIntent.getIntentSender());
        }
    }
}
