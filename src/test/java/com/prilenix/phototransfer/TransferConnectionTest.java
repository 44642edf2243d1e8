package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Pairing, the transfer service and uploads, from MainActivity to the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferConnectionTest {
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
        receiver = new ReceiverStandIn("127.0.0.1", 18888, TOKEN, inbox, 2121);
        Application application = RuntimeEnvironment.getApplication();
        host = new AndroidHostStandIn(application);
        host.giveWifi();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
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

    private File photo(String name, int size) throws IOException {
        File file = new File(temp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private void enqueue(File file, int printCount) throws IOException {
        ReliableUploadScheduler.enqueue(activity(), "key-" + file.getName(), file.getName(), printCount,
                2121, ImageQualityPolicy.QUALITY_ORIGINAL, false, () -> new FileInputStream(file));
    }

    private int pending() throws IOException {
        return ReliableUploadScheduler.openOutbox(activity()).pendingCount();
    }

    @Test
    public void testButtonShowsConnectedWithRightCodeAndPromptWithWrongCode() {
        type("http://127.0.0.1:18888", TOKEN);
        activity().findViewById(R.id.testButton).performClick();
        assertTrue(host.runUntil(() -> text(R.id.computerConnectionText).startsWith("已连接"), 5000));
        assertEquals("已连接电脑 127.0.0.1，FTP 端口 2121，可上传照片", text(R.id.computerConnectionText));
        assertEquals(2121, activity().ftpPort());

        type("http://127.0.0.1:18888", "999999");
        activity().findViewById(R.id.testButton).performClick();
        assertTrue(host.runUntil(() -> text(R.id.computerConnectionText).contains("配对码"), 5000));
    }

    @Test
    public void startedServiceShowsHeartbeatLatencyAndUploadsQueuedPhotos() throws IOException {
        File first = photo("DSC_0001.JPG", 2048);
        File second = photo("DSC_0002.JPG", 4096);
        enqueue(first, 3);
        enqueue(second, 0);
        type("http://127.0.0.1:18888", TOKEN);

        activity().findViewById(R.id.startMainButton).performClick();
        assertEquals("停止", text(R.id.startMainButton));
        assertTrue(host.runUntil(() -> text(R.id.networkLatencyText).matches("延迟 \\d+ ms"), 10000));
        assertTrue(receiver.heartbeatCount() > 0);
        assertTrue(host.runUntil(() -> inbox.list().length == 2, 10000));

        File[] received = inbox.listFiles();
        java.util.Arrays.sort(received, (a, b) -> Long.compare(a.length(), b.length()));
        assertTrue(received[0].getName(), received[0].getName().matches("(?i).*0001_03\\.jpg"));
        assertEquals(2048, received[0].length());
        assertTrue(received[1].getName(), received[1].getName().matches("(?i).*0002\\.jpg"));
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

        assertNull(LanComputerDiscovery.discoverReceiverHost("wrong", 18888));
    }

    @Test
    public void uploadIsConfirmedOnlyWhenReceivedSizeMatchesBytesSent() throws Exception {
        File photo = photo("DSC_0009.JPG", 500);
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
            assertFalse(FtpPhotoUploader.uploadFileWithFixedRemoteName(activity(),
                    "http://127.0.0.1:" + confirm.getAddress().getPort(), TOKEN, 2121, 2, photo,
                    photo.getName(), ImageQualityPolicy.QUALITY_ORIGINAL, false, 5000, name).confirmed());
        } finally {
            confirm.stop(0);
        }
        assertTrue(FtpPhotoUploader.uploadFileWithFixedRemoteName(activity(), "http://127.0.0.1:18888",
                TOKEN, 2121, 2, photo, photo.getName(), ImageQualityPolicy.QUALITY_ORIGINAL, false, 5000,
                name).confirmed());
        assertEquals(500, new File(inbox, name).length());
    }
}
