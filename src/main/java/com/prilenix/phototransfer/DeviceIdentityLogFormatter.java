/*
 * Turns phone identity inputs into two log lines: an IMEI status line and a local identifier line.
 * Blank or null values get fixed placeholder text instead of being printed.
 */
package com.prilenix.phototransfer;

import java.util.ArrayList;
import java.util.List;

final class DeviceIdentityLogFormatter {
    private static final int ANDROID_10_API = 29;

    private DeviceIdentityLogFormatter() {}

    static List<String> formatIdentityLines(
        int sdkInt,
        boolean hasReadPhoneStatePermission,
        String imei,
        String localDeviceId,
        String readError
    ) {
        List<String> lines = new ArrayList<>();
        lines.add(formatImeiLine(sdkInt, hasReadPhoneStatePermission, imei, readError));
        lines.add("本机识别码：" + fallback(localDeviceId, "未生成"));
        return lines;
    }

    private static String formatImeiLine(
        int sdkInt,
        boolean hasReadPhoneStatePermission,
        String imei,
        String readError
    ) {
        // Checked before permission and value, so on API 29 and above the restriction text is
        // returned even when an IMEI string was supplied.
        if (sdkInt >= ANDROID_10_API) {
            return "手机IMEI：Android限制无法获取";
        }
        if (!hasReadPhoneStatePermission) {
            return "手机IMEI：未授予读取权限";
        }
        if (!isBlank(imei)) {
            return "手机IMEI：" + imei.trim();
        }
        // Only consulted when no IMEI value is present. A non-blank IMEI takes priority over any
        // error text.
        if (!isBlank(readError)) {
            return "手机IMEI：读取失败：" + readError.trim();
        }
        return "手机IMEI：读取失败";
    }

    /**
     * Non-blank values are trimmed, and null or whitespace-only values yield the fallback.
     */
    private static String fallback(String value, String fallback) {
        return isBlank(value) ? fallback : value.trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
