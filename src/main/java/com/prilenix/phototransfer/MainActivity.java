package com.prilenix.phototransfer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
}
