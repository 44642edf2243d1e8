/*
 * Immutable holder for the server URL, token, auto-search flag and print count; values are fixed
 * at construction and there are no setters.
 */
package com.prilenix.phototransfer;

final class UploadSettingsSnapshot {
    private final String serverUrl;
    private final String token;
    private final boolean autoSearchIp;
    private final int printCount;

    UploadSettingsSnapshot(String serverUrl, String token, boolean autoSearchIp, int printCount) {
        this.serverUrl = serverUrl;
        this.token = token;
        this.autoSearchIp = autoSearchIp;
        this.printCount = printCount;
    }

    String serverUrl() {
        return serverUrl;
    }

    String token() {
        return token;
    }

    boolean autoSearchIp() {
        return autoSearchIp;
    }

    int printCount() {
        return printCount;
    }
}
