/*
 * Checks that AndroidUpdateManifest.parse accepts only a manifest for this app's own package, with
 * an https APK link on the expected host and path, a plain file name, a 64-hex-digit digest and a
 * positive size and version code. It also checks that an unavailable manifest may leave out the
 * download fields. Each rejection case starts from valid() and replaces one field, so each
 * assertion pins the exact message of that one check.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;

public class AndroidUpdateManifestTest {
    private static JSONObject valid() throws Exception {
        return new JSONObject()
                .put("versionName", "1.1")
                .put("versionCode", 2)
                .put("platform", "android")
                .put("packageName", "com.prilenix.phototransfer")
                .put("downloadUrl", "https://updates.example/downloads/android/app-1.1.apk")
                .put("fileName", "app-1.1.apk")
                .put("fileSize", 1234)
                .put("sha256", "ab".repeat(32));
    }

    /**
     * Overwrites one field of an otherwise valid manifest and returns the message of the
     * IllegalArgumentException that parse must throw; if parse does not throw, assertThrows fails
     * the test.
     */
    private static String rejection(String field, Object value) throws Exception {
        String json = valid().put(field, value).toString();
        return assertThrows(IllegalArgumentException.class,
                () -> AndroidUpdateManifest.parse(json)).getMessage();
    }

    @Test
    public void rejectsManifestsThatPointAnywhereButTheAppsOwnApk() throws Exception {
        assertEquals("packageName 不匹配", rejection("packageName", "com.other.app"));
        String badUrl = "downloadUrl 必须是 updates.example 的 Android APK 下载地址";
        // The four URL cases differ from the valid link in scheme, host, path prefix and a query
        // mark before ".apk", and all expect one shared message, so the URL check gives no finer
        // reason.
        assertEquals(badUrl, rejection("downloadUrl", "http://updates.example/downloads/android/a.apk"));
        assertEquals(badUrl, rejection("downloadUrl", "https://evil.example/downloads/android/a.apk"));
        assertEquals(badUrl, rejection("downloadUrl", "https://updates.example/other/a.apk"));
        assertEquals(badUrl, rejection("downloadUrl", "https://updates.example/downloads/android/a?x.apk"));
        assertEquals("fileName 必须是安全的 APK 文件名", rejection("fileName", "../files/a.apk"));
        // "ab".repeat(31) gives 62 hex digits, two short of the 64 of a SHA-256 digest.
        assertEquals("sha256 格式无效", rejection("sha256", "ab".repeat(31)));
        assertEquals("fileSize 必须大于 0", rejection("fileSize", 0));
        // A non-numeric versionCode is expected to fail with the same message as a value that is
        // not above zero.
        assertEquals("versionCode 必须大于 0", rejection("versionCode", "two"));
        // Input that is not JSON at all gets the general format message rather than a per-field
        // one.
        assertEquals("Android 更新清单格式无效", assertThrows(IllegalArgumentException.class,
                () -> AndroidUpdateManifest.parse("<html>")).getMessage());
    }

    @Test
    public void unavailableManifestIsNeverNewerAndNeedsNoDownloadFields() throws Exception {
        // With available set to false, even versionCode 9 against an installed 1 must not count as
        // newer, and removing downloadUrl and sha256 must not make parse throw.
        JSONObject json = valid().put("available", false).put("versionCode", 9);
        json.remove("downloadUrl");
        json.remove("sha256");
        assertFalse(AndroidUpdateManifest.parse(json.toString()).isNewerThan(1));
    }
}
