/*
 * Checks that AndroidUpdatePackageVerifier.saveAndVerify keeps a download only when its length
 * matches the manifest's fileSize, and that the manifest digest is matched whatever its hex letter
 * case. The manifest is built through AndroidUpdateManifest.parse, so it must also pass that
 * parser's field checks.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;

public class AndroidUpdatePackageVerifierTest {
    private static final byte[] APK = {1, 2, 3, 4, 5, 6, 7, 8};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * fileSize is tied to APK.length, 8, so a 7-byte or 9-byte stream has the wrong size while the
     * digest field still names the 8-byte APK.
     */
    private static AndroidUpdateManifest manifest(String sha256) throws Exception {
        return AndroidUpdateManifest.parse(new JSONObject()
                .put("versionName", "1.1")
                .put("versionCode", 2)
                .put("platform", "android")
                .put("packageName", "com.prilenix.phototransfer")
                .put("downloadUrl", "https://updates.example/downloads/android/a.apk")
                .put("fileName", "a.apk")
                .put("fileSize", APK.length)
                .put("sha256", sha256)
                .toString());
    }

    /**
     * Returns the SHA-256 digest as lowercase hex, 64 characters for 32 bytes; the second test
     * uppercases it.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Test
    public void shorterOrLongerDownloadIsRejectedAndNothingIsKept() throws Exception {
        File output = new File(folder.getRoot(), "updates/a.apk");
        AndroidUpdateManifest manifest = manifest(sha256(APK));
        // One byte short and one byte over; both must fail on size, with the size message, not on
        // the digest.
        byte[][] wrongSizes = {{1, 2, 3, 4, 5, 6, 7}, {1, 2, 3, 4, 5, 6, 7, 8, 9}};
        for (byte[] bytes : wrongSizes) {
            assertEquals("安装包大小与清单不一致", assertThrows(IllegalArgumentException.class,
                    () -> AndroidUpdatePackageVerifier.saveAndVerify(
                            new ByteArrayInputStream(bytes), output, manifest)).getMessage());
            // The parent "updates" directory must exist after the rejection and hold no file, so
            // no partial or temporary file is left behind.
            assertEquals(0, output.getParentFile().list().length);
        }
    }

    @Test
    public void uppercaseManifestDigestMatches() throws Exception {
        File output = new File(folder.getRoot(), "a.apk");
        AndroidUpdatePackageVerifier.saveAndVerify(new ByteArrayInputStream(APK), output,
                manifest(sha256(APK).toUpperCase(Locale.US)));
        // The saved file must hold exactly the input bytes.
        assertArrayEquals(APK, Files.readAllBytes(output.toPath()));
    }
}
