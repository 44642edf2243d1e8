/*
 * Formats user-facing status strings for the computer connection, and cleans error text before it
 * is shown.
 */
package com.prilenix.phototransfer;

final class ComputerConnectionStatusFormatter {
    private static final String REDACTED = "<已隐藏>";

    private ComputerConnectionStatusFormatter() {}

    static String connected(String serverHost, int ftpPort, boolean ready) {
        if (ready) {
            return "已连接电脑 " + serverHost + "，FTP 端口 " + ftpPort + "，可上传照片";
        }
        return "已连接电脑 " + serverHost + "，但桌面端还未选择接收目录或 FTP 未启动";
    }

    static String failed(String error) {
        return "电脑连接失败：" + safeErrorDetail(error);
    }

    /**
     * A null or blank error becomes "unknown error". Any message with a standalone HTTP 401 is
     * replaced entirely by a re-enter-pairing-code hint, and all other messages go through
     * redaction.
     */
    static String safeErrorDetail(String error) {
        String message = error == null || error.trim().isEmpty() ? "未知错误" : error;
        if (isHttpAuthFailure(message)) {
            return "配对码不正确或已过期，请重新输入配对码";
        }
        return redactPairingSecrets(message);
    }

    private static String redactPairingSecrets(String error) {
        String message = error == null || error.trim().isEmpty() ? "未知错误" : error;
        // Each pattern keeps the label and separator and hides the value up to whitespace or
        // punctuation, so "token=abc&x=1" becomes "token=<已隐藏>&x=1". Pairing-code values shorter
        // than four characters are left as they are.
        return message
            .replaceAll("(?i)(token\\s*=\\s*)[^\\s,&;，。]+", "$1" + REDACTED)
            .replaceAll("(?i)(X-Prilenix-Token\\s*[:=]\\s*)[^\\s,&;，。]+", "$1" + REDACTED)
            .replaceAll("(配对码\\s*)[A-Za-z0-9_-]{4,}", "$1" + REDACTED);
    }

    private static boolean isHttpAuthFailure(String message) {
        // (?s) lets .* span newlines. The \b boundaries stop "HTTP 4010" from matching.
        return message.matches("(?is).*\\bHTTP\\s*401\\b.*");
    }
}
