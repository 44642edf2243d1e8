/*
 * Uploads one file in three steps: UploadImagePreparer produces the stream to send, storeByFtp()
 * logs in with the token and stores it under the remote name while counting the bytes, and
 * confirmUpload() asks the receiver over HTTP with the same token whether it holds that name at
 * that size. The prepared upload is cleaned up whether or not the FTP step succeeds. The result, a
 * receipt, carries the name, the byte count and the confirmation.
 */
package com.prilenix.phototransfer;

import android.content.Context;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Sends one prepared photo to the receiver by FTP (user "prilenix", the pairing code as password,
 * binary, passive) and then asks the receiver's HTTP side whether it holds the file at the size
 * that was sent.
 */
final class FtpPhotoUploader {
    static final String FTP_USER = "prilenix";
    /**
     * The pairing code travels in this header on the HTTP side, and as the FTP password.
     */
    private static final String TOKEN_HEADER = "X-Prilenix-Token";
    /** One generator for the process, so its collision codes never repeat between queued photos. */
    private static final UploadFileNameGenerator NAME_GENERATOR = new UploadFileNameGenerator();

    private FtpPhotoUploader() {
    }

    /** What was sent and whether the receiver confirmed it with the same size. */
    static final class UploadReceipt {
        private final String remoteName;
        private final long bytesSent;
        private final boolean confirmed;

        UploadReceipt(String remoteName, long bytesSent, boolean confirmed) {
            this.remoteName = remoteName;
            this.bytesSent = bytesSent;
            this.confirmed = confirmed;
        }

        String remoteName() {
            return remoteName;
        }

        long bytesSent() {
            return bytesSent;
        }

        boolean confirmed() {
            return confirmed;
        }
    }

    /**
     * Every caller shares the process-wide generator.
     */
    static String createRemoteName(String displayName, int printCount, boolean forceJpeg) {
        return NAME_GENERATOR.generate(displayName, printCount, forceJpeg);
    }

    /**
     * The remote name was fixed when the job was queued, so a retry overwrites the same file on the
     * receiver instead of leaving a second copy.
     */
    static UploadReceipt uploadFileWithFixedRemoteName(
            Context context,
            String serverUrl,
            String token,
            int ftpPort,
            int printCount,
            File file,
            String displayName,
            String receiveQuality,
            boolean highQualityCompress,
            int timeoutMs,
            String remoteName) throws IOException {
        // Only the host is taken from the URL; FTP uses its own port.
        String host = new URL(serverUrl).getHost();
        UploadImagePreparer.PreparedUpload prepared = UploadImagePreparer.prepare(
                context, () -> new FileInputStream(file), receiveQuality, highQualityCompress);
        long bytesSent;
        try {
            bytesSent = storeByFtp(host, ftpPort, token, timeoutMs, remoteName, prepared.inputStream);
        } finally {
            // Cleanup runs even when the FTP step throws.
            prepared.cleanup();
        }
        // Confirmation is asked only after a successful store; an error there propagates even
        // though the file was already sent.
        return new UploadReceipt(remoteName, bytesSent,
                confirmUpload(serverUrl, token, remoteName, bytesSent, timeoutMs));
    }

    private static long storeByFtp(String host, int port, String token, int timeoutMs,
            String remoteName, InputStream input) throws IOException {
        FTPClient ftp = new FTPClient();
        // Separate limits for connecting, the control connection's default and data transfers.
        ftp.setConnectTimeout(timeoutMs);
        ftp.setDefaultTimeout(timeoutMs);
        ftp.setDataTimeout(Duration.ofMillis(timeoutMs));
        ftp.setControlEncoding("UTF-8");
        try {
            ftp.connect(host, port);
            // Set after connect because it applies to the socket that connect opened.
            ftp.setSoTimeout(timeoutMs);
            if (!ftp.login(FTP_USER, token)) {
                throw new IOException("FTP 登录失败：" + ftp.getReplyString().trim());
            }
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // Passive mode makes the client open the data connection to the receiver.
            ftp.enterLocalPassiveMode();
            // Counts what the FTP client reads from the prepared stream, i.e. the bytes sent.
            CountingInputStream counting = new CountingInputStream(input);
            if (!ftp.storeFile(remoteName, counting)) {
                throw new IOException("FTP 上传失败：" + ftp.getReplyString().trim());
            }
            // The logout reply is not checked; the file is already stored.
            ftp.logout();
            return counting.count;
        } finally {
            if (ftp.isConnected()) {
                try {
                    // Disconnect errors are swallowed so they can't hide the upload's own result
                    // or exception.
                    ftp.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** True only when the receiver holds the file and its size equals the bytes sent. */
    private static boolean confirmUpload(String serverUrl, String token, String remoteName,
            long bytesSent, int timeoutMs) throws IOException {
        URL url = new URL(serverUrl + "/receiver/client/upload-confirm?name="
                + URLEncoder.encode(remoteName, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestProperty(TOKEN_HEADER, token);
        try {
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            JSONObject body = new JSONObject(readBody(conn.getInputStream()));
            // A missing size reads as -1 and can't match; with 2048 bytes sent, received=true and
            // size=2048 give true.
            return body.optBoolean("received", false) && body.optLong("size", -1L) == bytesSent;
        } catch (JSONException e) {
            // Unparseable JSON becomes an IOException like the other failures.
            throw new IOException("电脑确认结果无法读取", e);
        } finally {
            conn.disconnect();
        }
    }

    static String readBody(InputStream input) throws IOException {
        // The try-with-resources closes the caller's stream too.
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static final class CountingInputStream extends FilterInputStream {
        private long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            // -1 at end of stream is not counted.
            int value = super.read();
            if (value >= 0) {
                count++;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            // Only positive reads add to the count, so -1 and 0 leave it unchanged.
            if (read > 0) {
                count += read;
            }
            return read;
        }
    }
}
