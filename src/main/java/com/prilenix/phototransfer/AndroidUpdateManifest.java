/*
 * Turns a JSON update manifest into an immutable value. It throws IllegalArgumentException unless
 * the manifest names the android platform and this package and has a positive versionCode. When an
 * update is available it must also have an HTTPS download on the expected host and path ending in
 * .apk, a plain .apk file name, a positive size and a 64-hex-digit SHA-256. parse reads every
 * field with a default first and then runs the validators, so a missing field is reported by the
 * matching validator message. isNewerThan and formatReleaseNotes only read the stored fields.
 */
package com.prilenix.phototransfer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses and validates the hosted Android update manifest schema.
 */
public final class AndroidUpdateManifest {
    static final String EXPECTED_PLATFORM = "android";
    static final String EXPECTED_PACKAGE_NAME = "com.prilenix.phototransfer";

    /**
     * Compared case-insensitively with the download URL host; the URL path must also start with
     * EXPECTED_DOWNLOAD_PREFIX.
     */
    private static final String EXPECTED_HOST = "updates.example";
    private static final String EXPECTED_DOWNLOAD_PREFIX = "/downloads/android/";
    /**
     * Anchored to exactly 64 hex characters of either case, which is the length of a hex-encoded
     * SHA-256 digest.
     */
    private static final Pattern SHA256_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{64}$");

    public final boolean available;
    public final String versionName;
    public final int versionCode;
    public final String releaseDate;
    public final String platform;
    public final String packageName;
    public final String downloadUrl;
    public final String fileName;
    public final long fileSize;
    public final String sha256;
    public final List<String> releaseNotes;

    private AndroidUpdateManifest(boolean available,
                                  String versionName,
                                  int versionCode,
                                  String releaseDate,
                                  String platform,
                                  String packageName,
                                  String downloadUrl,
                                  String fileName,
                                  long fileSize,
                                  String sha256,
                                  List<String> releaseNotes) {
        this.available = available;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.releaseDate = releaseDate;
        this.platform = platform;
        this.packageName = packageName;
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.sha256 = sha256;
        // Copied and wrapped, so later changes to the parser's list cannot reach the manifest and
        // callers cannot modify the notes.
        this.releaseNotes =
                Collections.unmodifiableList(new ArrayList<>(releaseNotes));
    }

    /**
     * Throws IllegalArgumentException for blank input, malformed JSON or any broken rule, so no
     * partly valid manifest is returned.
     */
    public static AndroidUpdateManifest parse(String json) {
        try {
            JSONObject root = new JSONObject(requireText(json, "json"));
            // A manifest without the available flag counts as offering an update, which makes the
            // download fields mandatory.
            boolean available = root.optBoolean("available", true);
            String versionName = requireText(
                    root.optString("versionName", ""), "versionName");
            // -1 stands for a missing or non-numeric value, and validateVersionCode rejects it.
            int versionCode = root.optInt("versionCode", -1);
            String releaseDate = root.optString("releaseDate", "");
            String platform = requireText(root.optString("platform", ""), "platform");
            String packageName = requireText(
                    root.optString("packageName", ""), "packageName");
            // The download fields are only trimmed here and not required yet, because they are
            // checked only when available is true.
            String downloadUrl = root.optString("downloadUrl", "").trim();
            String fileName = root.optString("fileName", "").trim();
            long fileSize = root.optLong("fileSize", 0L);
            // Not trimmed, so surrounding whitespace fails the SHA256_PATTERN check.
            String sha256 = root.optString("sha256", "");
            List<String> releaseNotes =
                    parseReleaseNotes(root.optJSONArray("releaseNotes"));

            validateVersionCode(versionCode);
            validatePlatform(platform);
            validatePackageName(packageName);
            // With available false, downloadUrl, fileName, fileSize and sha256 may be empty or
            // zero and are stored as read.
            if (available) {
                validateDownloadUrl(requireText(downloadUrl, "downloadUrl"));
                validateFileName(requireText(fileName, "fileName"));
                validateFileSize(fileSize);
                validateSha256(sha256);
            }
            return new AndroidUpdateManifest(available, versionName, versionCode,
                    releaseDate, platform, packageName, downloadUrl, fileName,
                    fileSize, sha256, releaseNotes);
        } catch (IllegalArgumentException exception) {
            // Validation failures, including URI.create errors, pass through with their specific
            // message; other failures such as JSON parse errors are wrapped below.
            throw exception;
        } catch (Exception exception) {
            throw new IllegalArgumentException("Android 更新清单格式无效", exception);
        }
    }

    /**
     * With versionCode 42 this gives true for current 41 and false for current 42; an unavailable
     * manifest is never newer.
     */
    public boolean isNewerThan(int currentVersionCode) {
        return available && versionCode > currentVersionCode;
    }

    /**
     * Joins the notes with newlines and adds no trailing separator; with no notes it returns a
     * fixed placeholder text instead of an empty string.
     */
    public String formatReleaseNotes() {
        if (releaseNotes.isEmpty()) {
            return "本版本未填写更新说明";
        }
        StringBuilder builder = new StringBuilder();
        for (String note : releaseNotes) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(note);
        }
        return builder.toString();
    }

    /**
     * A missing array yields an empty list. optString turns non-string entries into text, and
     * blank entries are dropped, so ["a", " ", "b"] becomes [a, b].
     */
    private static List<String> parseReleaseNotes(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        }
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String note = array.optString(i, "").trim();
            if (!note.isEmpty()) {
                notes.add(note);
            }
        }
        return notes;
    }

    /**
     * Treats null like empty and returns the trimmed value, which is the form parse stores.
     */
    private static String requireText(String value, String fieldName) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return normalized;
    }

    private static void validateVersionCode(int versionCode) {
        if (versionCode < 1) {
            throw new IllegalArgumentException("versionCode 必须大于 0");
        }
    }

    private static void validatePlatform(String platform) {
        if (!EXPECTED_PLATFORM.equals(platform)) {
            throw new IllegalArgumentException("platform 必须为 android");
        }
    }

    private static void validatePackageName(String packageName) {
        if (!EXPECTED_PACKAGE_NAME.equals(packageName)) {
            throw new IllegalArgumentException("packageName 不匹配");
        }
    }

    /**
     * URI.create throws IllegalArgumentException on malformed text, and parse passes it on
     * unchanged; a relative URL has no scheme or host, so it fails the check.
     */
    private static void validateDownloadUrl(String value) {
        URI uri = URI.create(value);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        if (!"https".equalsIgnoreCase(scheme)
                || !EXPECTED_HOST.equalsIgnoreCase(host)
                || path == null
                || !path.startsWith(EXPECTED_DOWNLOAD_PREFIX)
                || !path.toLowerCase(Locale.US).endsWith(".apk")) {
            throw new IllegalArgumentException(
                    "downloadUrl 必须是 updates.example 的 Android APK 下载地址");
        }
    }

    private static void validateFileName(String value) {
        // The lower-cased copy is used only for the extension test, so "App.APK" passes while the
        // stored name keeps its case.
        String lower = value.toLowerCase(Locale.US);
        // Rejecting both slash kinds and ".." keeps the value a single name with no directory part
        // or parent reference.
        if (!lower.endsWith(".apk")
                || value.contains("/")
                || value.contains("\\")
                || value.contains("..")
                || value.contains(":")
                || value.contains("?")
                || value.contains("*")
                || value.contains("\"")
                || value.contains("<")
                || value.contains(">")
                || value.contains("|")) {
            throw new IllegalArgumentException("fileName 必须是安全的 APK 文件名");
        }
    }

    private static void validateFileSize(long fileSize) {
        if (fileSize <= 0) {
            throw new IllegalArgumentException("fileSize 必须大于 0");
        }
    }

    private static void validateSha256(String sha256) {
        // This check comes first only to give a distinct message; the pattern alone would also
        // reject an empty value.
        if (sha256.isEmpty()) {
            throw new IllegalArgumentException("sha256 不能为空");
        }
        if (!SHA256_PATTERN.matcher(sha256).matches()) {
            throw new IllegalArgumentException("sha256 格式无效");
        }
    }
}
