/*
 * Stand-in for the receiver program that runs on the computer (not part of this project): the
 * HTTP side on one port (heartbeat, status, upload confirm, all behind the pairing code in
 * X-Prilenix-Token) and an FTP server (Apache FtpServer) that stores uploads in a receive folder.
 * Run on its own: java ... ReceiverStandIn <httpPort> <pairingCode> <receiveFolder> [ftpPort].
 */
package com.prilenix.phototransfer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReceiverStandIn implements AutoCloseable {
    public static final String FTP_USER = "prilenix";

    private final String token;
    private final File folder;
    private final int ftpPort;
    private final HttpServer http;
    private final FtpServer ftp;
    private final AtomicInteger heartbeats = new AtomicInteger();

    public ReceiverStandIn(String host, int httpPort, String token, File folder, int ftpPort)
            throws IOException {
        this.token = token;
        this.folder = folder;
        this.ftpPort = ftpPort;
        folder.mkdirs();
        ftp = createFtpServer(host);
        try {
            ftp.start();
        } catch (FtpException e) {
            throw new IOException("FTP server did not start", e);
        }
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/receiver/client/", this::handle);
        http.start();
    }

    private FtpServer createFtpServer(String host) throws IOException {
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(token);
        user.setHomeDirectory(folder.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        try {
            userManager.save(user);
        } catch (FtpException e) {
            throw new IOException(e);
        }
        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(userManager);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host);
        listener.setPort(ftpPort);
        factory.addListener("default", listener.createListener());
        return factory.createServer();
    }

    public int heartbeatCount() {
        return heartbeats.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!token.equals(exchange.getRequestHeaders().getFirst("X-Prilenix-Token"))) {
                reply(exchange, 401, "{\"error\":\"invalid token\"}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/receiver/client/heartbeat") && "POST".equals(exchange.getRequestMethod())) {
                exchange.getRequestBody().readAllBytes();
                heartbeats.incrementAndGet();
                reply(exchange, 200, "{\"ok\":true}");
            } else if (path.equals("/receiver/client/status")) {
                boolean ready = folder.isDirectory() && !ftp.isStopped();
                reply(exchange, 200, "{\"ready\":" + ready + ",\"ftpPort\":" + ftpPort + "}");
            } else if (path.equals("/receiver/client/upload-confirm")) {
                String name = queryValue(exchange.getRequestURI().getRawQuery(), "name");
                File stored = name == null || name.contains("/") || name.contains("\\")
                        ? null : new File(folder, name);
                boolean received = stored != null && stored.isFile();
                reply(exchange, 200, "{\"received\":" + received + ",\"size\":"
                        + (received ? stored.length() : 0) + "}");
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } finally {
            exchange.close();
        }
    }

    private static String queryValue(String rawQuery, String key) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        ftp.stop();
    }

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(args[0]);
        int ftpPort = args.length > 3 ? Integer.parseInt(args[3]) : 2121;
        new ReceiverStandIn("127.0.0.1", httpPort, args[1], new File(args[2]), ftpPort);
        System.out.println("Receiver stand-in on http://127.0.0.1:" + httpPort + ", FTP port " + ftpPort
                + ", folder " + args[2]);
        Thread.currentThread().join();
    }
}
