/*
 * Keeps a foreground service alive that posts a heartbeat about every ten seconds to the receiver
 * URL with the saved token. It reports the round-trip time in an in-package broadcast and in the
 * ongoing notification, then sends up to three due jobs from the reliable upload outbox. Static
 * helpers send start, stop, retry and cancel actions, and onStartCommand turns each one into
 * connection state and a restart of the loop. The loop is scheduled on the main-thread Handler,
 * but all network and outbox work runs on one daemon executor thread, so heartbeats, upload
 * passes, retries and cancels never overlap. When a token is known but no URL, pending uploads can
 * trigger LAN discovery, which stores the address it finds.
 */
package com.prilenix.phototransfer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferForegroundService extends Service {
    public static final String ACTION_START = "com.prilenix.phototransfer.action.START_TRANSFER";
    public static final String ACTION_STOP = "com.prilenix.phototransfer.action.STOP_TRANSFER";
    public static final String ACTION_RETRY_UPLOADS =
            "com.prilenix.phototransfer.action.RETRY_UPLOADS";
    public static final String ACTION_CANCEL_UPLOADS =
            "com.prilenix.phototransfer.action.CANCEL_UPLOADS";
    public static final String EXTRA_SERVER_URL = "server_url";
    public static final String EXTRA_TOKEN = "token";
    public static final String BROADCAST_HEARTBEAT = "com.prilenix.phototransfer.HEARTBEAT";
    public static final String EXTRA_LATENCY_MS = "latency_ms";
    public static final String EXTRA_ERROR = "error";

    private static final String CHANNEL_ID = "prilenix_transfer_worker";
    private static final int NOTIFICATION_ID = 1001;
    private static final int HEARTBEAT_INTERVAL_MS = 10_000;
    private static final long DISCOVERY_RETRY_INTERVAL_MS = 60_000L;
    /**
     * Used both as the port passed to LAN discovery and as the port in the URL built from a
     * discovered host.
     */
    static final int RECEIVER_STATUS_PORT = 18_888;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs every heartbeat, upload pass, retry and cancel in order; as a daemon
     * it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "prilenix-heartbeat");
        thread.setDaemon(true);
        return thread;
    });

    private volatile boolean running;
    /**
     * Bumped by each restart on the main thread. A tick reposts itself only while the loop that
     * started it is still the current one, so a restart never leaves two loops running.
     */
    private volatile int loopGeneration;
    /**
     * Both are kept trimmed; an empty value skips the heartbeat, and an empty URL also makes the
     * notification show the idle text.
     */
    private volatile String serverUrl = "";
    private volatile String token = "";
    /**
     * Latency of the last successful heartbeat in milliseconds, or -1 after a failure or before
     * the first success; the notification uses it to choose between the connected and reconnecting
     * text.
     */
    private long lastLatencyMs = -1L;
    /**
     * Earliest wall-clock time at which LAN discovery may run again; it is read and written only
     * inside executor tasks.
     */
    private long nextDiscoveryAt;

    /**
     * After startForegroundService the service must call startForeground promptly, which the
     * default branch of onStartCommand does; null extras leave the current URL or token unchanged.
     */
    public static void start(Context context, String serverUrl, String token) {
        Intent intent = new Intent(context, TransferForegroundService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_SERVER_URL, serverUrl);
        intent.putExtra(EXTRA_TOKEN, token);
        context.startForegroundService(intent);
    }

    /**
     * The stop action goes through startService so the service can refuse it while uploads are
     * pending. If that call throws, as background start limits can cause, stopService ends the
     * service at once without that check, and a failure there is ignored.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, TransferForegroundService.class);
        intent.setAction(ACTION_STOP);
        try {
            context.startService(intent);
        } catch (Exception ignored) {
            try {
                context.stopService(new Intent(context, TransferForegroundService.class));
            } catch (Exception ignoredAgain) {
            }
        }
    }

    public static void retryPending(Context context) {
        sendAction(context, ACTION_RETRY_UPLOADS);
    }

    public static void cancelPending(Context context) {
        sendAction(context, ACTION_CANCEL_UPLOADS);
    }

    /**
     * Uses startForegroundService, so the retry and cancel branches each call startForeground
     * straight away.
     */
    private static void sendAction(Context context, String action) {
        Intent intent = new Intent(context, TransferForegroundService.class);
        intent.setAction(action);
        context.startForegroundService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a START_STICKY service after its
        // process was killed, so the connection is restored from preferences alone.
        if (intent == null) {
            loadConnectionPreferences();
            running = true;
            startForeground(NOTIFICATION_ID, buildNotification(lastLatencyMs));
            restartHeartbeatLoop();
            return START_STICKY;
        }
        if (ACTION_STOP.equals(intent.getAction())) {
            // A stop is deferred while the outbox still holds jobs: the service stays in the
            // foreground and the loop keeps running so they can finish. A later stop with an empty
            // outbox ends the service.
            if (pendingUploadCount() == 0) {
                stopHeartbeatLoop();
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
            loadConnectionPreferences();
            running = true;
            startForeground(NOTIFICATION_ID, buildNotification(lastLatencyMs));
            restartHeartbeatLoop();
            return START_STICKY;
        }
        if (ACTION_RETRY_UPLOADS.equals(intent.getAction())) {
            loadConnectionPreferences();
            running = true;
            startForeground(NOTIFICATION_ID, buildNotification(lastLatencyMs));
            // retryAll runs on the executor so it cannot interleave with an upload pass.
            // Restarting the loop afterwards lets due jobs be tried at once rather than up to ten
            // seconds later.
            executor.execute(() -> {
                try {
                    ReliableUploadScheduler.openOutbox(this)
                            .retryAll(System.currentTimeMillis());
                } catch (IOException ignored) {
                }
                mainHandler.post(this::restartHeartbeatLoop);
            });
            return START_STICKY;
        }
        // Cancelling does not restart the loop. The notification is rebuilt after cancelAll so its
        // pending count drops, and this happens even if cancelAll threw.
        if (ACTION_CANCEL_UPLOADS.equals(intent.getAction())) {
            running = true;
            startForeground(NOTIFICATION_ID, buildNotification(lastLatencyMs));
            executor.execute(() -> {
                try {
                    ReliableUploadScheduler.openOutbox(this).cancelAll();
                } catch (IOException ignored) {
                }
                updateNotification(lastLatencyMs);
            });
            return START_STICKY;
        }

        // Extras replace the current values only when present. If either value is still empty,
        // both are reloaded from preferences, and any non-blank stored value replaces the one just
        // taken from the extras.
        String nextUrl = intent.getStringExtra(EXTRA_SERVER_URL);
        String nextToken = intent.getStringExtra(EXTRA_TOKEN);
        if (nextUrl != null) {
            serverUrl = nextUrl.trim();
        }
        if (nextToken != null) {
            token = nextToken.trim();
        }
        if (serverUrl.isEmpty() || token.isEmpty()) {
            loadConnectionPreferences();
        }
        running = true;
        // Passing -1 makes the first notification show the reconnecting text, or the idle text
        // when there is no URL, until a heartbeat succeeds.
        startForeground(NOTIFICATION_ID, buildNotification(-1L));
        restartHeartbeatLoop();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopHeartbeatLoop();
        // shutdownNow interrupts a task in flight and drops any queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void restartHeartbeatLoop() {
        // Dropping any queued tick and retiring the one in flight before posting keeps repeated
        // start commands from stacking loops.
        loopGeneration++;
        mainHandler.removeCallbacks(heartbeatRunnable);
        mainHandler.post(heartbeatRunnable);
    }

    /**
     * running is cleared before the callbacks are removed, so a tick already on the executor does
     * not repost itself in its finally block. URL and token are cleared as well, so a later start
     * must supply or reload them.
     */
    private void stopHeartbeatLoop() {
        running = false;
        mainHandler.removeCallbacks(heartbeatRunnable);
        serverUrl = "";
        token = "";
    }

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // A restart posted by a retry task can arrive after the service stopped and its
            // executor shut down.
            if (!running) {
                return;
            }
            // URL, token and generation are read once on the main thread, so the whole tick works
            // with one consistent set even if a start command changes them meanwhile.
            int generation = loopGeneration;
            String currentUrl = serverUrl;
            String currentToken = token;
            executor.execute(() -> {
                try {
                    // The heartbeat is skipped without both URL and token, but the upload pass
                    // still runs, because it can discover a receiver from the token alone.
                    if (!currentUrl.isEmpty() && !currentToken.isEmpty()) {
                        try {
                            long startAt = System.currentTimeMillis();
                            sendHeartbeatOnce(currentUrl, currentToken);
                            // Latency covers the whole request, from opening the connection to
                            // reading the response; a start at 1000 and an end at 1042 record 42
                            // ms.
                            lastLatencyMs = System.currentTimeMillis() - startAt;
                            sendHeartbeatBroadcast(lastLatencyMs, null);
                        } catch (Exception e) {
                            lastLatencyMs = -1L;
                            // The exception message goes through safeErrorDetail before it is
                            // broadcast.
                            sendHeartbeatBroadcast(-1L, ComputerConnectionStatusFormatter.safeErrorDetail(e.getMessage()));
                        }
                    }
                    processDueUploads(currentUrl, currentToken);
                    updateNotification(lastLatencyMs);
                } finally {
                    // The finally reschedules even after an unexpected exception. The 10 s delay
                    // counts from the end of each tick, not its start. A tick of a replaced loop
                    // stops here.
                    if (running && generation == loopGeneration) {
                        mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
                    }
                }
            });
        }
    };

    private void createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing notification silent. Creating a channel again with the
        // same ID keeps the importance the user chose, so this can run on every onCreate.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_transfer),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(getString(R.string.notification_channel_transfer_desc));
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(long latencyMs) {
        // SINGLE_TOP reuses MainActivity when it is already on top. FLAG_IMMUTABLE stops whoever
        // fires the PendingIntent from changing its intent.
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        int pendingCount = pendingUploadCount();
        String content;
        // The text is idle when no URL is known, connected with the latency when the last
        // heartbeat succeeded, and reconnecting otherwise. A non-zero pending count is put in
        // front: 2 pending jobs and 35 ms give the pending text for 2, a middle dot, then the
        // connected text for 35.
        if (serverUrl.isEmpty()) {
            content = getString(R.string.notification_transfer_idle);
        } else if (latencyMs >= 0) {
            content = String.format(Locale.US, getString(R.string.notification_transfer_connected), latencyMs);
        } else {
            content = getString(R.string.notification_transfer_reconnecting);
        }
        if (pendingCount > 0) {
            content = getString(R.string.notification_transfer_pending, pendingCount)
                    + " · " + content;
        }
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        return builder
                .setContentTitle(getString(R.string.notification_transfer_title))
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private void updateNotification(long latencyMs) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(latencyMs));
        }
    }

    /**
     * setPackage limits delivery to receivers inside this app. The error extra is added only on
     * failure, when the latency is -1.
     */
    private void sendHeartbeatBroadcast(long latencyMs, String error) {
        Intent intent = new Intent(BROADCAST_HEARTBEAT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_LATENCY_MS, latencyMs);
        if (error != null) {
            intent.putExtra(EXTRA_ERROR, error);
        }
        sendBroadcast(intent);
    }

    /**
     * Posts a small JSON identity record to the heartbeat path under the given base URL, with 5 s
     * connect and read timeouts. Any non-2xx status throws: a 401 gives a message from
     * safeErrorDetail without the body, and any other status gives its code followed by the
     * response body.
     */
    private void sendHeartbeatOnce(String serverUrl, String token) throws IOException {
        URL url = new URL(serverUrl + "/receiver/client/heartbeat");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("X-Prilenix-Token", token);

        byte[] body = buildHeartbeatJson().getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends a Content-Length header and streams the body without buffering
        // it in the connection.
        conn.setFixedLengthStreamingMode(body.length);
        try (DataOutputStream output = new DataOutputStream(conn.getOutputStream())) {
            output.write(body);
        }

        int code = conn.getResponseCode();
        // The response is read even on success, so the connection is drained before it is
        // disconnected.
        String response = readResponse(conn);
        conn.disconnect();
        if (code < 200 || code >= 300) {
            if (code == 401) {
                throw new IOException(ComputerConnectionStatusFormatter
                        .safeErrorDetail("HTTP 401"));
            }
            throw new IOException("HTTP " + code + ": " + response);
        }
    }

    /**
     * For error statuses getInputStream throws, so the error stream is read instead; the original
     * exception is rethrown only when there is no error stream. The body is read in 4 KB chunks
     * and decoded as UTF-8.
     */
    private static String readResponse(HttpURLConnection conn) throws IOException {
        InputStream input;
        try {
            input = conn.getInputStream();
        } catch (IOException e) {
            input = conn.getErrorStream();
            if (input == null) {
                throw e;
            }
        }
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    private void processDueUploads(String currentUrl, String currentToken) {
        // Runs on the executor after each heartbeat attempt. Nothing is tried without a token or
        // without a Wi-Fi, Ethernet or cellular network, and an empty URL is replaced by
        // discovery, which may also return nothing.
        if (currentToken.isEmpty() || !hasUsableNetwork()) {
            return;
        }
        String uploadUrl = currentUrl;
        if (uploadUrl.isEmpty()) {
            uploadUrl = discoverReceiverForPendingUploads(currentToken);
        }
        if (uploadUrl.isEmpty()) {
            return;
        }
        try {
            ReliableUploadOutbox outbox = ReliableUploadScheduler.openOutbox(this);
            // Expired jobs are pruned first, so only live jobs are picked.
            outbox.pruneExpired(System.currentTimeMillis());
            // At most three jobs per tick keep each tick short. The first failure ends the pass,
            // so a failing receiver is not contacted again until the next tick.
            for (int processed = 0; processed < 3; processed++) {
                ReliableUploadOutbox.Job job = outbox.nextDue(System.currentTimeMillis());
                if (job == null) {
                    return;
                }
                try {
                    FtpPhotoUploader.UploadReceipt receipt = FtpPhotoUploader
                            .uploadFileWithFixedRemoteName(
                                    this,
                                    uploadUrl,
                                    currentToken,
                                    job.ftpPort(),
                                    job.printCount(),
                                    job.spoolFile(),
                                    job.displayName(),
                                    job.receiveQuality(),
                                    job.highQualityCompress(),
                                    TransferPreferences.uploadTimeoutMs(this),
                                    job.remoteName()
                            );
                    // A transfer that finishes without the receiver's confirmation counts as a
                    // failure, so the job is not marked confirmed.
                    if (!receipt.confirmed()) {
                        throw new IOException("电脑未确认接收");
                    }
                    outbox.markConfirmed(job.transferId());
                } catch (Exception e) {
                    // The failure is recorded with its detail, the wall-clock time and the
                    // monotonic time.
                    outbox.markFailure(
                            job.transferId(),
                            ComputerConnectionStatusFormatter.safeErrorDetail(e.getMessage()),
                            System.currentTimeMillis(),
                            System.nanoTime()
                    );
                    return;
                }
            }
        } catch (IOException ignored) {
            // The next heartbeat retries outbox access; the foreground service stays alive.
        }
    }

    /**
     * Returns a base URL, or empty when auto search is off (it defaults to on) or nothing is
     * found. The next allowed time is set before searching, so an empty or interrupted search also
     * waits 60 s: an attempt at time 0 blocks the following ticks until 60000 ms, which skips
     * about five ticks.
     */
    private String discoverReceiverForPendingUploads(String currentToken) {
        SharedPreferences prefs = TransferPreferences.prefs(this);
        if (!prefs.getBoolean(TransferPreferences.KEY_AUTO_SEARCH_IP, true)) {
            return "";
        }
        long now = System.currentTimeMillis();
        if (now < nextDiscoveryAt) {
            return "";
        }
        nextDiscoveryAt = now + DISCOVERY_RETRY_INTERVAL_MS;
        try {
            String host = LanComputerDiscovery.discoverReceiverHost(currentToken, RECEIVER_STATUS_PORT);
            if (host == null || host.trim().isEmpty()) {
                return "";
            }
            String discovered = "http://" + host.trim() + ":" + RECEIVER_STATUS_PORT;
            // The found address becomes the live URL and is persisted, so the next tick's
            // heartbeat uses it and later reloads from preferences pick it up.
            serverUrl = discovered;
            prefs.edit().putString(TransferPreferences.KEY_SERVER_URL, discovered).apply();
            return discovered;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which shutdownNow sets, so the executor thread can
            // still see it and end.
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /**
     * Requires an active network with Wi-Fi, Ethernet or cellular transport, and from Android P
     * one that is not suspended; any other transport, such as Bluetooth, counts as unusable.
     */
    private boolean hasUsableNetwork() {
        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return false;
        }
        boolean usable = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            usable = usable && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        }
        return usable;
    }

    /**
     * A failure to open the outbox counts as zero pending, which lets a stop command end the
     * service and leaves out the pending prefix.
     */
    private int pendingUploadCount() {
        try {
            return ReliableUploadScheduler.openOutbox(this).pendingCount();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Blank or missing stored values leave the current fields as they are instead of clearing
     * them.
     */
    private void loadConnectionPreferences() {
        SharedPreferences prefs = TransferPreferences.prefs(this);
        String storedUrl = prefs.getString(TransferPreferences.KEY_SERVER_URL, "");
        String storedToken = prefs.getString(TransferPreferences.KEY_TOKEN, "");
        if (storedUrl != null && !storedUrl.trim().isEmpty()) {
            serverUrl = storedUrl.trim();
        }
        if (storedToken != null && !storedToken.trim().isEmpty()) {
            token = storedToken.trim();
        }
    }

    private String buildHeartbeatJson() {
        // Manufacturer and model are joined by a space and trimmed, so an empty manufacturer
        // leaves no leading space.
        String deviceName = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        return "{"
                + "\"clientId\":\"" + jsonEscape(getOrCreateLocalDeviceId()) + "\","
                + "\"deviceName\":\"" + jsonEscape(deviceName) + "\","
                + "\"model\":\"" + jsonEscape(Build.MODEL) + "\","
                + "\"platform\":\"Android\","
                + "\"appVersion\":\"" + jsonEscape(getCurrentVersionName()) + "\""
                + "}";
    }

    /**
     * Returns "-" when the version name is null, blank or cannot be read.
     */
    private String getCurrentVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName == null || info.versionName.trim().isEmpty() ? "-" : info.versionName;
        } catch (Exception e) {
            return "-";
        }
    }

    /**
     * Creates a random UUID on first use and stores it, so every heartbeat carries the same client
     * id until the app's data is cleared.
     */
    private String getOrCreateLocalDeviceId() {
        SharedPreferences prefs = TransferPreferences.prefs(this);
        String existing = prefs.getString(TransferPreferences.KEY_LOCAL_DEVICE_ID, "");
        if (!existing.isEmpty()) {
            return existing;
        }
        String created = UUID.randomUUID().toString();
        prefs.edit().putString(TransferPreferences.KEY_LOCAL_DEVICE_ID, created).apply();
        return created;
    }

    /**
     * Escapes only backslash, double quote, newline and carriage return, and copies every other
     * character as it is; null becomes an empty string. The input a"b yields a\"b.
     */
    private static String jsonEscape(String value) {
        if (value == null) {
            value = "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\':
                    builder.append("\\\\");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                default:
                    builder.append(ch);
                    break;
            }
        }
        return builder.toString();
    }
}
