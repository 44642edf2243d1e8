/*
 * Assembles a plain-text diagnostic report from a Snapshot of app, phone, USB, runtime,
 * setup-guide, checklist and log values. Snapshot normalizes its inputs once at construction, so
 * build() can append fields without null checks. build() writes fixed sections in a set order,
 * stamped with the current time, and ends with the logs after sanitizeLogs has filtered them.
 * sanitizeLogs drops lines that carry sensitive labels, strips URL query strings and keeps only
 * the last lines.
 */
package com.prilenix.phototransfer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class FieldDiagnosticReport {
    /**
     * Caps the log section. Lines are taken from the end of the filtered input, so the latest
     * lines survive.
     */
    private static final int MAX_LOG_LINES = 250;

    private FieldDiagnosticReport() {
    }

    static final class Snapshot {
        final String appVersion;
        final String phoneModel;
        final String androidVersion;
        final List<String> usbDevices;
        final String cameraState;
        final String eventState;
        final boolean autoWatch;
        final boolean autoUpload;
        final int pendingPhotos;
        final boolean computerConnected;
        final String cameraGuide;
        final String checklist;
        final String logs;

        Snapshot(
            String appVersion,
            String phoneModel,
            String androidVersion,
            List<String> usbDevices,
            String cameraState,
            String eventState,
            boolean autoWatch,
            boolean autoUpload,
            int pendingPhotos,
            boolean computerConnected,
            String cameraGuide,
            String checklist,
            String logs
        ) {
            this.appVersion = safe(appVersion);
            this.phoneModel = safe(phoneModel);
            this.androidVersion = safe(androidVersion);
            // Copying means later changes to the caller's list do not alter the snapshot. A null
            // list becomes an empty list, which build() reports as no devices found.
            this.usbDevices =
                usbDevices == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(usbDevices));
            this.cameraState = safe(cameraState);
            this.eventState = safe(eventState);
            this.autoWatch = autoWatch;
            this.autoUpload = autoUpload;
            // Negative counts are clamped, so -3 is stored as 0.
            this.pendingPhotos = Math.max(0, pendingPhotos);
            this.computerConnected = computerConnected;
            this.cameraGuide = safe(cameraGuide);
            this.checklist = safe(checklist);
            // Logs are neither trimmed nor defaulted to "-" here, because sanitizeLogs turns blank
            // input into the no-logs text.
            this.logs = logs == null ? "" : logs;
        }

        /**
         * Non-blank values are also trimmed, so " 14 " is stored as "14".
         */
        private static String safe(String value) {
            return value == null || value.trim().isEmpty() ? "-" : value.trim();
        }
    }

    static String build(Snapshot snapshot) {
        StringBuilder report = new StringBuilder();
        report.append("示例快传现场适配报告\n")
            .append("生成时间：")
            .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
            .append("\n\n[APP 与手机]\n")
            .append("APP版本：")
            .append(snapshot.appVersion)
            .append('\n')
            .append("手机：")
            .append(snapshot.phoneModel)
            .append('\n')
            .append("Android：")
            .append(snapshot.androidVersion)
            .append('\n')
            .append("\n[USB 相机]\n");
        if (snapshot.usbDevices.isEmpty()) {
            report.append("未发现 USB 设备\n");
        } else {
            for (String device : snapshot.usbDevices) {
                report.append(device).append('\n');
            }
        }
        report.append("\n[运行状态]\n")
            .append("相机会话：")
            .append(snapshot.cameraState)
            .append('\n')
            .append("事件监听：")
            .append(snapshot.eventState)
            .append('\n')
            .append("自动检测：")
            .append(yesNo(snapshot.autoWatch))
            .append('\n')
            .append("自动上传：")
            .append(yesNo(snapshot.autoUpload))
            .append('\n')
            .append("待处理照片：")
            .append(snapshot.pendingPhotos)
            .append('\n')
            .append("电脑连接：")
            .append(yesNo(snapshot.computerConnected))
            .append('\n')
            .append("\n[相机设置]\n")
            .append(snapshot.cameraGuide)
            .append('\n')
            .append("\n[真机验收]\n")
            .append(snapshot.checklist)
            .append('\n')
            .append("\n[最近日志（已脱敏）]\n")
            .append(sanitizeLogs(snapshot.logs));
        // The final trim removes trailing whitespace, including the newline ending the last log
        // line.
        return report.toString().trim();
    }

    static String sanitizeLogs(String rawLogs) {
        if (rawLogs == null || rawLogs.trim().isEmpty()) {
            return "无日志";
        }
        // Splits on both LF and CRLF line endings.
        String[] rawLines = rawLogs.split("\\r?\\n");
        ArrayList<String> safeLines = new ArrayList<>();
        for (String line : rawLines) {
            // A matching line is dropped whole rather than masked. Matching is by substring, so a
            // word such as "tokenizer" also removes its line.
            if (line == null || line.trim().isEmpty() || containsSensitiveLabel(line)) {
                continue;
            }
            safeLines.add(line.replaceAll("(?i)(https?://[^\\s?]+)\\?[^\\s]+", "$1?[已移除查询参数]"));
        }
        int first = Math.max(0, safeLines.size() - MAX_LOG_LINES);
        return String.join("\n", safeLines.subList(first, safeLines.size()));
    }

    private static boolean containsSensitiveLabel(String line) {
        // Lowercasing makes the ASCII labels case-insensitive, so "手机IMEI" lines from
        // DeviceIdentityLogFormatter match "手机imei". The Chinese labels are unaffected by
        // lowercasing.
        String lower = line.toLowerCase(Locale.US);
        return lower.contains("token")
            || lower.contains("password")
            || lower.contains("authorization")
            || lower.contains("bearer")
            || lower.contains("pairing code")
            || lower.contains("pairing_code")
            || lower.contains("pairing-code")
            || lower.contains("accesskey")
            || lower.contains("secretkey")
            || lower.contains("private key")
            || lower.contains("配对码")
            || lower.contains("ftp密码")
            || lower.contains("手机imei")
            || lower.contains("本机识别码");
    }

    private static String yesNo(boolean value) {
        return value ? "是" : "否";
    }
}
