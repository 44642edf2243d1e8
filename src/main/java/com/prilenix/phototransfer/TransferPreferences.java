/*
 * Opens the app's private SharedPreferences file and reads the settings that must stay within a
 * range. Each numeric getter reads a stored int with a default and passes it through a clamp, so
 * an out-of-range value saved earlier is corrected when it is read, not when it is written.
 */
package com.prilenix.phototransfer;

import android.content.Context;
import android.content.SharedPreferences;

final class TransferPreferences {
    static final String PREFS_NAME = "prilenix_transfer";
    static final String KEY_SERVER_URL = "server_url";
    static final String KEY_TOKEN = "token";
    static final String KEY_AUTO_SEARCH_IP = "auto_search_ip";
    static final String KEY_AUTO_UPLOAD = "auto_upload";
    static final String KEY_LOCAL_DEVICE_ID = "local_device_id";
    static final String KEY_FTP_PORT = "ftp_port";
    static final String KEY_COMPRESS = "compress";
    static final String KEY_RECEIVE_QUALITY = "receive_quality";
    static final String KEY_PREVIEW_QUALITY = "preview_quality";
    static final String KEY_NIKON_COMPATIBILITY = "nikon_compatibility";
    static final String KEY_UPLOAD_TIMEOUT_SECONDS = "upload_timeout_seconds";
    static final String KEY_SELECTED_PRINT_COUNT = "selected_print_count";
    static final int DEFAULT_UPLOAD_TIMEOUT_SECONDS = 30;
    static final int MIN_UPLOAD_TIMEOUT_SECONDS = 5;
    static final int MAX_UPLOAD_TIMEOUT_SECONDS = 120;
    static final int DEFAULT_CAMERA_COMPATIBILITY = 0;
    static final int MIN_CAMERA_COMPATIBILITY = 0;
    static final int MAX_CAMERA_COMPATIBILITY = 2;

    private TransferPreferences() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static int uploadTimeoutSeconds(Context context) {
        return clampUploadTimeoutSeconds(prefs(context)
                .getInt(KEY_UPLOAD_TIMEOUT_SECONDS, DEFAULT_UPLOAD_TIMEOUT_SECONDS));
    }

    /**
     * Seconds are clamped to 5..120 before conversion, so the result lies between 5000 and 120000
     * ms; a stored 300 gives 120000.
     */
    static int uploadTimeoutMs(Context context) {
        return uploadTimeoutSeconds(context) * 1000;
    }

    static int clampUploadTimeoutSeconds(int seconds) {
        return Math.max(MIN_UPLOAD_TIMEOUT_SECONDS, Math.min(MAX_UPLOAD_TIMEOUT_SECONDS, seconds));
    }

    /**
     * Read from the camera compatibility key and clamped to 0..2; a stored -1 becomes 0.
     */
    static int cameraCompatibility(Context context) {
        return clampCameraCompatibility(prefs(context)
                .getInt(KEY_NIKON_COMPATIBILITY, DEFAULT_CAMERA_COMPATIBILITY));
    }

    static int clampCameraCompatibility(int mode) {
        return Math.max(MIN_CAMERA_COMPATIBILITY, Math.min(MAX_CAMERA_COMPATIBILITY, mode));
    }

    /**
     * Defaults to 1 when nothing is stored, then the print-count policy limits the value.
     */
    static int selectedPrintCount(Context context) {
        return clampPrintCount(prefs(context)
                .getInt(KEY_SELECTED_PRINT_COUNT, 1));
    }

    static int clampPrintCount(int count) {
        return PrintCountUploadPolicy.requestedPrintCount(count);
    }
}
