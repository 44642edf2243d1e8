/*
 * Runs the update check from the activity's check button against UpdateServerStandIn. It covers a
 * newer version, whose release notes are shown and whose APK is committed to the PackageInstaller;
 * an APK that fails the manifest digest; the same version; and no server at all. checkForUpdate
 * clicks the button and waits until the button is enabled again, then reads the status text. Each
 * test therefore needs the check to re-enable the button when it finishes, whether it succeeds or
 * fails.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.prilenix.phototransfer.stubs.AndroidHostStandIn;
import com.prilenix.phototransfer.stubs.UpdateServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The update check as a user runs it, against the update server stand-in on 127.0.0.1:443. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Any byte content will do, since the test compares the downloaded file against these exact
     * bytes.
     */
    private static final byte[] APK = "bytes of the next app version".getBytes(StandardCharsets.UTF_8);

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // The activity is launched as the launcher would start it.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void newerVersionShowsNotesAndCommitsTheVerifiedApkToTheInstaller() throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        List<String> finished = new ArrayList<>();
        // Only onFinished is recorded, as "sessionId:success", on the main looper, where
        // Robolectric delivers it.
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int sessionId) { }
            @Override public void onBadgingChanged(int sessionId) { }
            @Override public void onActiveChanged(int sessionId, boolean active) { }
            @Override public void onProgressChanged(int sessionId, float progress) { }
            @Override public void onFinished(int sessionId, boolean success) {
                finished.add(sessionId + ":" + success);
            }
        }, new Handler(Looper.getMainLooper()));

        // The server offers version 2 / "1.1" with two note lines, while (1, "1.0") counts as up
        // to date in sameVersionIsUpToDate.
        try (UpdateServerStandIn server =
                     new UpdateServerStandIn(2, "1.1", APK, "更快导入照片", "修复重连")) {
            String status = checkForUpdate();

            // The status shows the version name, then each note on its own line.
            assertTrue(status, status.contains("1.1\n更快导入照片\n修复重连"));
            assertArrayEquals(APK, Files.readAllBytes(updateFile().toPath()));
            // The app's first installer session must be the one that finished, with success, and
            // no other session may have finished.
            int sessionId = installer.getMySessions().get(0).getSessionId();
            assertEquals(List.of(sessionId + ":true"), finished);
        }
    }

    @Test
    public void apkNotMatchingTheManifestDigestIsRejectedAndNotKept() throws Exception {
        try (UpdateServerStandIn server = new UpdateServerStandIn(2, "1.1", APK)) {
            server.serveTamperedApk();
            String status = checkForUpdate();

            // A tampered APK gives a SHA256 mismatch message, no file may remain in the updates
            // folder (a missing folder counts as empty), and no installer session may be opened.
            assertTrue(status, status.contains("安装包 SHA256 与清单不一致"));
            File[] left = updateFile().getParentFile().listFiles();
            assertEquals(0, left == null ? 0 : left.length);
            assertTrue(activity.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
        }
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        try (UpdateServerStandIn server = new UpdateServerStandIn(1, "1.0", APK)) {
            assertEquals("已是最新版本 1.0", checkForUpdate());
        }
    }

    @Test
    public void unreachableServerShowsTheFailure() {
        // No UpdateServerStandIn is open in this test, so the request fails and the status starts
        // with the failure prefix.
        assertTrue(checkForUpdate().startsWith("检查更新失败："));
    }

    private String checkForUpdate() {
        activity.findViewById(R.id.checkUpdateButton).performClick();
        AndroidHostStandIn host = new AndroidHostStandIn(RuntimeEnvironment.getApplication());
        // Waits up to 20 s, and relies on the button being enabled again once the check is over.
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.checkUpdateButton).isEnabled(), 20000));
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    private File updateFile() {
        // The downloaded APK is kept in the cache under "updates/" with the server's file name.
        return new File(activity.getCacheDir(), "updates/" + UpdateServerStandIn.APK_NAME);
    }
}
