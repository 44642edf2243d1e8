package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.TextView;

import com.prilenix.phototransfer.stubs.AndroidHostStandIn;
import com.prilenix.phototransfer.stubs.ReceiverStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/** Pairing, the transfer service and uploads, from MainActivity to the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferConnectionTest {
    /**
     * The pairing code the receiver accepts. "999999" and "wrong" are used below as codes it
     * rejects.
     */
    private static final String TOKEN = "246810";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ReceiverStandIn receiver;
    private File inbox;
    private AndroidHostStandIn host;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws IOException {
        inbox = temp.newFolder("inbox");
        // 2121 is the FTP port the receiver reports, and the tests later expect it in the status
        // text and in ftpPort().
        receiver = new ReceiverStandIn("127.0.0.1", 18888, TOKEN, inbox, 2121);
        Application application = RuntimeEnvironment.getApplication();
        host = new AndroidHostStandIn(application);
        host.giveWifi();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Destroying the services first stops heartbeat and upload work before the activity and
        // the receiver go away under it.
        host.destroyServices();
        controller.pause().stop().destroy();
        receiver.close();
    }

    private MainActivity activity() {
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    private void type(String url, String token) {
        ((TextView) activity().findViewById(R.id.serverUrlEdit)).setText(url);
        ((TextView) activity().findViewById(R.id.tokenEdit)).setText(token);
    }

    /**
     * The contents are all zeros; only the size matters, because tests tell files apart by their
     * length.
     */
    private File photo(String name, int size) throws IOException {
        File file = new File(temp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * The key is derived from the file name, so each test photo gets its own outbox entry. The
     * opener lambda re-reads the file each time it is called.
     */
    private void enqueue(File file, int printCount) throws IOException {
        ReliableUploadScheduler.enqueue(activity(), "key-" + file.getName(), file.getName(), printCount,
                2121, ImageQualityPolicy.QUALITY_ORIGINAL, false, () -> new FileInputStream(file));
    }

    private int pending() throws IOException {
        return ReliableUploadScheduler.openOutbox(activity()).pendingCount();
    }

    /** The service's worker once it waits for the outbox, which the test holds meanwhile. */
    private Thread workerHeldAtOutbox() {
        // A one-element array lets the lambda hand the found thread back out of runUntil.
        Thread[] worker = new Thread[1];
        assertTrue(host.runUntil(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                StackTraceElement[] stack = thread.getStackTrace();
                // While the test holds the ReliableUploadScheduler class lock, the heartbeat
                // thread that is trying to open the outbox shows openOutbox as its top frame. That
                // is how the worker is found, and how the test knows it has reached that point.
                if (thread.getName().equals("prilenix-heartbeat") && stack.length > 0
                        && stack[0].getMethodName().equals("openOutbox")) {
                    worker[0] = thread;
                    return true;
                }
            }
            return false;
        }, 10000));
        return worker[0];
    }

    private static boolean idle(Thread worker) {
        // A WAITING thread with getTask on its stack is an idle ThreadPoolExecutor worker waiting
        // for its next task, so this tells a finished tick apart from one that is still running.
        return worker.getState() == Thread.State.WAITING && Arrays.stream(worker.getStackTrace())
                .anyMatch(frame -> frame.getMethodName().equals("getTask"));
    }

    @Test
    public void testButtonShowsConnectedWithRightCodeAndPromptWithWrongCode() {
        type("http://127.0.0.1:18888", TOKEN);
        activity().findViewById(R.id.testButton).performClick();
        assertTrue(host.runUntil(() -> text(R.id.computerConnectionText).startsWith("已连接"), 5000));
        // After a successful test, the status names the receiver's host and its FTP port, and the
        // activity keeps that port.
        assertEquals("已连接电脑 127.0.0.1，FTP 端口 2121，可上传照片", text(R.id.computerConnectionText));
        assertEquals(2121, activity().ftpPort());

        type("http://127.0.0.1:18888", "999999");
        activity().findViewById(R.id.testButton).performClick();
        // With a rejected code the status only has to mention the pairing code; its exact wording
        // is not fixed.
        assertTrue(host.runUntil(() -> text(R.id.computerConnectionText).contains("配对码"), 5000));
    }

    @Test
    public void startedServiceShowsHeartbeatLatencyAndUploadsQueuedPhotos() throws IOException {
        // The two sizes differ so that sorting the inbox by length lines up each received file
        // with its source.
        File first = photo("DSC_0001.JPG", 2048);
        File second = photo("DSC_0002.JPG", 4096);
        // Count 3 must turn up as "0001_03" in the received name, and count 0 as a plain
        // "0002.jpg".
        enqueue(first, 3);
        enqueue(second, 0);
        type("http://127.0.0.1:18888", TOKEN);

        activity().findViewById(R.id.startMainButton).performClick();
        assertEquals("停止", text(R.id.startMainButton));
        // The latency text appears only after a heartbeat round trip, so at least one heartbeat
        // has reached the receiver.
        assertTrue(host.runUntil(() -> text(R.id.networkLatencyText).matches("延迟 \\d+ ms"), 10000));
        assertTrue(receiver.heartbeatCount() > 0);
        assertTrue(host.runUntil(() -> inbox.list().length == 2, 10000));

        File[] received = inbox.listFiles();
        java.util.Arrays.sort(received, (a, b) -> Long.compare(a.length(), b.length()));
        assertTrue(received[0].getName(), received[0].getName().matches("(?i).*0001_03\\.jpg"));
        assertEquals(2048, received[0].length());
        assertTrue(received[1].getName(), received[1].getName().matches("(?i).*0002\\.jpg"));
        // An IOException while reading the outbox counts as "not drained yet", and polling
        // continues.
        assertTrue(host.runUntil(() -> {
            try {
                return pending() == 0;
            } catch (IOException e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void serviceFindsReceiverByItselfWhenAddressIsEmpty() throws IOException {
        File photo = photo("IMG_0100.JPG", 1000);
        enqueue(photo, 1);
        // An empty address makes the service look for the receiver itself, and the address it
        // finds is saved under KEY_SERVER_URL.
        type("", TOKEN);

        activity().findViewById(R.id.startMainButton).performClick();
        assertTrue(host.runUntil(() -> inbox.list().length == 1, 20000));
        assertEquals("http://127.0.0.1:18888", TransferPreferences.prefs(activity())
                .getString(TransferPreferences.KEY_SERVER_URL, ""));
    }

    @Test
    public void autoScanFillsAddressAndDiscoveryIgnoresWrongCode() throws Exception {
        type("", TOKEN);
        activity().findViewById(R.id.autoScanServerButton).performClick();
        assertTrue(host.runUntil(() -> text(R.id.serverUrlEdit).length() > 0, 20000));
        assertEquals("http://127.0.0.1:18888", text(R.id.serverUrlEdit));

        // Discovery with a code the receiver rejects finds nothing and returns null.
        assertNull(LanComputerDiscovery.discoverReceiverHost("wrong", 18888));
    }

    @Test
    public void uploadIsConfirmedOnlyWhenReceivedSizeMatchesBytesSent() throws Exception {
        File photo = photo("DSC_0009.JPG", 500);
        // The same remote name is used for both uploads, so the second one can be found in the
        // inbox under exactly this name.
        String name = FtpPhotoUploader.createRemoteName(photo.getName(), 2, false);
        // A receiver whose confirm answers a size other than the 500 bytes that FTP carried.
        HttpServer confirm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        confirm.createContext("/", exchange -> {
            byte[] body = "{\"received\":true,\"size\":499}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        confirm.start();
        try {
            // FTP still carries all 500 bytes to the receiver, yet the 499-byte answer alone must
            // leave the upload unconfirmed.
            assertFalse(FtpPhotoUploader.uploadFileWithFixedRemoteName(activity(),
                    "http://127.0.0.1:" + confirm.getAddress().getPort(), TOKEN, 2121, 2, photo,
                    photo.getName(), ImageQualityPolicy.QUALITY_ORIGINAL, false, 5000, name).confirmed());
        } finally {
            confirm.stop(0);
        }
        // The real receiver reports 500, so the same upload is now confirmed.
        assertTrue(FtpPhotoUploader.uploadFileWithFixedRemoteName(activity(), "http://127.0.0.1:18888",
                TOKEN, 2121, 2, photo, photo.getName(), ImageQualityPolicy.QUALITY_ORIGINAL, false, 5000,
                name).confirmed());
        assertEquals(500, new File(inbox, name).length());
    }

    @Test
    public void aStartWhileATickRunsKeepsOneHeartbeatLoop() {
        type("http://127.0.0.1:18888", TOKEN);
        Thread worker;
        // While this lock is held, the worker from the first start is stuck in openOutbox. The
        // second start arrives during that tick, and runUntil(() -> false, 200) only lets 200 ms
        // pass with the lock still held.
        synchronized (ReliableUploadScheduler.class) {
            activity().findViewById(R.id.startMainButton).performClick();
            worker = workerHeldAtOutbox();
            TransferForegroundService.start(activity(), "http://127.0.0.1:18888", TOKEN);
            host.runUntil(() -> false, 200);
        }
        // After the lock is released, both starts together give exactly two heartbeats. Advancing
        // the main looper by 10 s must then bring exactly one more, which would not hold if a
        // second loop had been started.
        assertTrue(host.runUntil(() -> receiver.heartbeatCount() == 2 && idle(worker), 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(host.runUntil(() -> receiver.heartbeatCount() >= 3 && idle(worker), 10000));
        assertEquals(3, receiver.heartbeatCount());
    }

    @Test
    public void retryStillRunningWhenTheServiceEndsStartsNoTick() throws InterruptedException {
        Thread worker;
        synchronized (ReliableUploadScheduler.class) {
            // The retry button alone starts the worker, and the services are destroyed while that
            // worker is held at the outbox.
            activity().findViewById(R.id.retryPendingUploadsButton).performClick();
            worker = workerHeldAtOutbox();
            host.destroyServices();
        }
        // Once the held worker finishes and the main looper has run, the receiver must have seen
        // no heartbeat, so the retry's end did not arm a tick after the service was gone.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, receiver.heartbeatCount());
    }

    @Test
    public void queueStillLoadsAfterAFailedSaveWhenConfirmingCancellingOrPruning()
            throws IOException {
        enqueue(photo("DSC_0011.JPG", 100), 1);
        enqueue(photo("DSC_0012.JPG", 100), 1);
        File root = new File(activity().getFilesDir(), "upload_outbox");
        // A folder where the temporary metadata is written makes each save fail.
        File blockedSave = new File(root, "queue.json.tmp");
        ReliableUploadOutbox outbox = ReliableUploadScheduler.openOutbox(activity());
        String first = outbox.snapshot().get(0).transferId();
        assertTrue(blockedSave.mkdir());
        // Both the confirm and the cancel-all must report the failed save, not swallow it.
        assertThrows(IOException.class, () -> outbox.markConfirmed(first));
        assertThrows(IOException.class, outbox::cancelAll);
        // The next start loads the queue as last saved, with its payloads.
        ReliableUploadOutbox restarted = new ReliableUploadOutbox(root);
        assertEquals(2, restarted.pendingCount());
        // mkdir succeeds again, so the blocking directory was gone after the reopen and has to be
        // put back for the prune step.
        assertTrue(blockedSave.mkdir());
        // A time just past MAX_AGE_MS would expire both jobs, but since the save fails, a fresh
        // load must still count 2.
        assertThrows(IOException.class, () -> restarted.pruneExpired(
                System.currentTimeMillis() + ReliableUploadOutbox.MAX_AGE_MS + 1));
        assertEquals(2, new ReliableUploadOutbox(root).pendingCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reducedQualityUploadKeepsThePhotosOrientation() throws Exception {
        File photo = new File(temp.getRoot(), "DSC_0020.JPG");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // The picture is 64x32 and the Exif tag says to rotate it 90 degrees; the test checks only
        // the tag, not the pixels.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        String name = FtpPhotoUploader.createRemoteName(photo.getName(), 1, true);
        // QUALITY_HIGH re-encodes the photo instead of sending the original bytes, so the
        // orientation tag has to be carried over into the new file.
        assertTrue(FtpPhotoUploader.uploadFileWithFixedRemoteName(activity(), "http://127.0.0.1:18888",
                TOKEN, 2121, 1, photo, photo.getName(), ImageQualityPolicy.QUALITY_HIGH, false, 5000,
                name).confirmed());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(
                new File(inbox, name).getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }
}
