/*
 * Searches every IPv4 /24 the device is on for the receiver. Hosts 1 to 254 of each prefix become
 * candidates, all probed at once on a fixed pool of daemon threads; results are taken in the order
 * the probes finish and the first host that answers wins, after which the remaining probes are
 * interrupted. A probe is an HTTP GET of the status path with the pairing code in a header, and
 * only status 200 counts.
 */
package com.prilenix.phototransfer;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds the receiver on the local network: every host of the /24 of each up, non-loopback IPv4
 * address is asked for /receiver/client/status in parallel, and the first one that answers 200
 * to the pairing code wins. The system property prilenix.discovery.interface limits the search to
 * that one interface and then allows loopback.
 */
final class LanComputerDiscovery {
    static final String INTERFACE_PROPERTY = "prilenix.discovery.interface";
    /**
     * Short timeouts keep one silent address from holding a thread: at most 400 ms to connect and
     * 800 ms to read.
     */
    private static final int CONNECT_TIMEOUT_MS = 400;
    private static final int READ_TIMEOUT_MS = 800;
    /**
     * For one /24, 254 probes on 32 threads run in about 8 rounds, so a fruitless search takes
     * roughly 8 × 1.2 s ≈ 10 s at most.
     */
    private static final int PROBE_THREADS = 32;

    private LanComputerDiscovery() {
    }

    /** Returns the receiver's IPv4 address as text, or null when no host answered. */
    static String discoverReceiverHost(String token, int port) throws InterruptedException {
        List<String> candidates = new ArrayList<>();
        for (String prefix : subnetPrefixes()) {
            // .0 and .255 are left out.
            for (int host = 1; host <= 254; host++) {
                candidates.add(prefix + host);
            }
        }
        // With no usable address, no threads are started.
        if (candidates.isEmpty()) {
            return null;
        }
        ExecutorService executor = Executors.newFixedThreadPool(PROBE_THREADS, task -> {
            Thread thread = new Thread(task, "prilenix-discovery");
            // Daemon threads, so probes still running can't keep the process alive.
            thread.setDaemon(true);
            return thread;
        });
        CompletionService<String> probes = new ExecutorCompletionService<>(executor);
        try {
            for (String candidate : candidates) {
                probes.submit(() -> answersStatus(candidate, port, token) ? candidate : null);
            }
            // One take() per submitted probe; a probe that threw is skipped like one that didn't
            // answer.
            for (int i = 0; i < candidates.size(); i++) {
                try {
                    String found = probes.take().get();
                    if (found != null) {
                        return found;
                    }
                } catch (ExecutionException ignored) {
                }
            }
            return null;
        } finally {
            // Interrupts the unfinished probes and waits up to one second; that wait may throw the
            // InterruptedException this method declares.
            executor.shutdownNow();
            executor.awaitTermination(1, TimeUnit.SECONDS);
        }
    }

    /** "a.b.c." for each usable IPv4 address, without repeats. */
    private static Set<String> subnetPrefixes() {
        Set<String> prefixes = new LinkedHashSet<>();
        // An unset or blank property means all interfaces.
        String onlyInterface = System.getProperty(INTERFACE_PROPERTY, "").trim();
        try {
            List<NetworkInterface> interfaces = new ArrayList<>();
            if (onlyInterface.isEmpty()) {
                Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
                if (all != null) {
                    interfaces.addAll(Collections.list(all));
                }
            } else if (NetworkInterface.getByName(onlyInterface) != null) {
                interfaces.add(NetworkInterface.getByName(onlyInterface));
            }
            for (NetworkInterface networkInterface : interfaces) {
                if (!networkInterface.isUp()
                        || (onlyInterface.isEmpty() && networkInterface.isLoopback())) {
                    continue;
                }
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    InetAddress inet = address.getAddress();
                    if (inet instanceof Inet4Address) {
                        byte[] bytes = inet.getAddress();
                        prefixes.add((bytes[0] & 0xff) + "." + (bytes[1] & 0xff) + "."
                                + (bytes[2] & 0xff) + ".");
                    }
                }
            }
        } catch (SocketException ignored) {
            // No interface list means nothing to search.
        }
        return prefixes;
    }

    private static boolean answersStatus(String host, int port, String token) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http://" + host + ":" + port
                    + "/receiver/client/status").openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("X-Prilenix-Token", token);
            // Only 200 counts; any other status or any exception means no receiver at this host.
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
