/*
 * Stand-in for the update server https://updates.example (not part of this project): serves the
 * Android update manifest at /android/latest.json and the APK it names under /downloads/android/,
 * describing the APK by its real size and SHA-256. It listens on 127.0.0.1:443 with its own
 * certificate, from the keystore the build makes (target/update-standin.p12, system property
 * prilenix.update.keystore); surefire maps updates.example to 127.0.0.1 (jdk.net.hosts.file) and
 * trusts that certificate (javax.net.ssl.trustStore), so the app's URL stays as written.
 * serveTamperedApk() serves bytes that differ from the manifest's SHA-256; a versionCode of 1
 * offers the version the app already has.
 */
package com.prilenix.phototransfer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServerStandIn implements AutoCloseable {
    public static final String HOST = "updates.example";
    public static final String APK_NAME = "phototransfer-update.apk";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private final byte[] apk;
    private final String manifest;
    private final HttpsServer https;
    private volatile boolean tampered;

    public UpdateServerStandIn(int versionCode, String versionName, byte[] apk, String... releaseNotes)
            throws IOException {
        this.apk = apk.clone();
        try {
            manifest = new JSONObject()
                    .put("available", true)
                    .put("versionName", versionName)
                    .put("versionCode", versionCode)
                    .put("platform", "android")
                    .put("packageName", "com.prilenix.phototransfer")
                    .put("downloadUrl", "https://" + HOST + "/downloads/android/" + APK_NAME)
                    .put("fileName", APK_NAME)
                    .put("fileSize", apk.length)
                    .put("sha256", HexFormat.of().formatHex(
                            MessageDigest.getInstance("SHA-256").digest(apk)))
                    .put("releaseNotes", new JSONArray(Arrays.asList(releaseNotes)))
                    .toString();
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        } catch (GeneralSecurityException | org.json.JSONException e) {
            throw new IOException(e);
        }
        https.createContext("/", this::handle);
        https.start();
    }

    /** From now on the APK's bytes differ from the SHA-256 the manifest gives (same size). */
    public void serveTamperedApk() {
        tampered = true;
    }

    private static SSLContext serverContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                System.getProperty("prilenix.update.keystore", "target/update-standin.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/android/latest.json")) {
                reply(exchange, "application/json; charset=utf-8",
                        manifest.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/downloads/android/" + APK_NAME)) {
                byte[] body = apk.clone();
                if (tampered) {
                    body[0] ^= 0x01;
                }
                reply(exchange, "application/vnd.android.package-archive", body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        https.stop(0);
    }
}
