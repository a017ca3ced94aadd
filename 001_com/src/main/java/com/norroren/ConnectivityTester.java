package com.norroren;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class ConnectivityTester {
    private static final int ATTEMPTS = 3;
    private static final int TIMEOUT_MS = 5000;

    /**
     * A copy of the caller's map, keyed by server name with the URL as value, so later changes to
     * the caller's map do not change what runTests probes.
     */
    private final Map<String, String> servers;
    private final OkHttpClient client;
    /**
     * One worker thread, so servers and attempts are probed strictly one after another and their
     * timings never overlap.
     */
    private final ExecutorService executor;

    public ConnectivityTester(Map<String, String> servers) {
        this.servers = new HashMap<>(servers);
        this.client = createOkHttpClient();
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Accumulates probe results; a failed probe raises only totalCount, so the average and
     * variance cover successful probes alone.
     */
    public static class Stats {
        public int successCount = 0;
        public int totalCount = 0;
        private double sum = 0;
        private double sumSq = 0;

        void addResult(boolean success, double elapsedMs) {
            totalCount++;
            if (success) {
                successCount++;
                sum += elapsedMs;
                sumSq += elapsedMs * elapsedMs;
            }
        }

        /**
         * Mean of the successful times, truncated to whole milliseconds: 10 ms and 15 ms give 12,
         * and no successes give 0.
         */
        public int getAverage() {
            return (int) (successCount > 0 ? sum / successCount : 0);
        }

        /**
         * Population variance in ms squared, computed as the mean of squares minus the square of
         * the mean and truncated to int. For 10 and 20 ms, sumSq/2 = 250 and mean squared = 225,
         * so the result is 25. Fewer than two successes give 0.
         */
        public int getVariance() {
            if (successCount <= 1) return 0;
            double mean = sum / successCount;
            return (int) ((sumSq / successCount) - (mean * mean));
        }
    }


    public static class TestResult {
        public final Stats wsStats;
        public final Stats tcpStats;
        public final String url;

        public TestResult(Stats wsStats, Stats tcpStats, String url) {
            this.wsStats = wsStats;
            this.tcpStats = tcpStats;
            this.url = url;
        }
    }

    /**
     * Returns at once; the callback runs on the worker thread, so a UI caller must switch threads
     * itself.
     */
    public void runTests(ResultCallback callback) {
        executor.submit(() -> {
            Map<String, TestResult> results = new HashMap<>();
            for (Map.Entry<String, String> entry : servers.entrySet()) {
                String name = entry.getKey();
                String url = entry.getValue();
                try {
                    results.put(name, testServer(name, url));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the interrupted server gets no entry in the
                    // results, but the callback still fires.
                    Thread.currentThread().interrupt();
                }
            }
            callback.onComplete(results);
        });
        // The executor accepts no new tasks after this, so each instance runs its tests once; a
        // second call is rejected with RejectedExecutionException.
        executor.shutdown();
    }

    private TestResult testServer(String name, String url) throws InterruptedException {
        String host = extractHost(url);
        int port = extractPort(url);
        Stats wsStats = new Stats();
        Stats tcpStats = new Stats();

        // Three rounds, each one WebSocket handshake followed by one TCP connect, giving three
        // results per Stats.
        for (int i = 0; i < ATTEMPTS; i++) {
            WSResult ws = measureWebSocket(url);
            wsStats.addResult(ws.success, ws.elapsedMs);

            PingResult tcp = measureTcpConnect(host, port);
            tcpStats.addResult(tcp.success, tcp.elapsedMs);
        }
        return new TestResult(wsStats, tcpStats, url);
    }

    private static class WSResult {
        final boolean success;
        final double elapsedMs;

        WSResult(boolean success, double elapsedMs) {
            this.success = success;
            this.elapsedMs = elapsedMs;
        }
    }

    private WSResult measureWebSocket(String url) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // Starts at TIMEOUT_MS, so a probe that never reaches onOpen or onFailure reports 5000 ms
        // and failure.
        AtomicReference<Double> elapsed = new AtomicReference<>((double) TIMEOUT_MS);
        AtomicReference<Boolean> success = new AtomicReference<>(false);

        Request request = new Request.Builder().url(url).build();
        final long start = System.nanoTime();

        WebSocket webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                double ms = (System.nanoTime() - start) / 1_000_000.0;
                elapsed.set(ms);
                success.set(true);
                // Closes with the normal-closure code 1000 as soon as the socket opens; only the
                // handshake time is measured.
                ws.close(1000, "done");
                latch.countDown();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                double ms = (System.nanoTime() - start) / 1_000_000.0;
                elapsed.set(ms);
                success.set(false);
                latch.countDown();
            }
        });
        // Waits at most TIMEOUT_MS on this thread; the listener runs on OkHttp's threads, which is
        // why results pass through atomics and the latch.
        if (!latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            // Cancelling on timeout stops the pending handshake instead of leaving it running in
            // the background.
            webSocket.cancel();
        }
        return new WSResult(success.get(), elapsed.get());
    }

    private static class PingResult {
        final boolean success;
        final double elapsedMs;

        PingResult(boolean success, double elapsedMs) {
            this.success = success;
            this.elapsedMs = elapsedMs;
        }
    }

    private PingResult measureTcpConnect(String host, int port) {
        final long start = System.nanoTime();
        try (Socket sock = new Socket()) {
            // Any failure, including a timeout after TIMEOUT_MS or an unresolvable host, lands in
            // the catch as a failed probe that still carries its elapsed time.
            sock.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            double elapsed = (System.nanoTime() - start) / 1_000_000.0;
            return new PingResult(true, elapsed);
        } catch (Exception e) {
            double elapsed = (System.nanoTime() - start) / 1_000_000.0;
            return new PingResult(false, elapsed);
        }
    }

    private String extractHost(String url) {
        String hostPort = url.replaceFirst("^wss?://", "").replaceFirst("[/?#].*$", "");
        return hostPort.contains(":") ? hostPort.substring(0, hostPort.indexOf(':')) : hostPort;
    }

    private int extractPort(String url) {
        try {
            String hostPort = url.replaceFirst("^wss?://", "").replaceFirst("[/?#].*$", "");
            if (hostPort.contains(":")) return Integer.parseInt(hostPort.substring(hostPort.indexOf(':') + 1));
        } catch (NumberFormatException ignored) {
        }
        return url.startsWith("wss://") ? 443 : 80;
    }

    private OkHttpClient createOkHttpClient() {
        // OkHttp's defaults: the platform's certificate and host checks.
        return new OkHttpClient.Builder().build();
    }

    /**
     * Receives the map from server name to TestResult, called on the worker thread.
     */
    public interface ResultCallback {
        void onComplete(Map<String, TestResult> results);
    }
}
