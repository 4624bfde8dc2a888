/*
 * Serves one byte array on a loopback port with the JDK HttpServer. HEAD gets the full length;
 * each GET gets the bytes named in its Range header. Tests set the volatile fields before or
 * between downloads, and the pooled handler threads read them on each request and append each
 * range start to a thread-safe list for the tests to inspect.
 */
package com.galnotra.sdk.base.downloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A file server for tests that can fail, stall, shorten or ignore ranged GETs, and records where
 * each began.
 */
class RangeServer {
    final byte[] data;
    /**
     * Handlers run on several pool threads at once, so the list must tolerate concurrent appends.
     */
    final List<Long> rangeStarts = new CopyOnWriteArrayList<>();
    /**
     * Long.MAX_VALUE means no range is failed.
     */
    volatile long failFrom = Long.MAX_VALUE;
    volatile long delayMillis;
    volatile boolean ignoreRange;
    volatile int shortBy;
    private final HttpServer server;

    RangeServer(byte[] data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            // A length of -1 sends headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        // Expects "bytes=start-end" on every GET; substring(6) drops "bytes=", so
        // "bytes=1024-2047" gives 1024 and 2047.
        String[] range = exchange.getRequestHeaders().getFirst("Range").substring(6).split("-");
        int start = Integer.parseInt(range[0]);
        int end = Integer.parseInt(range[1]);
        rangeStarts.add((long) start);
        try {
            // The delay comes before any status line, so the client receives nothing at all while
            // it lasts.
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (start >= failFrom) {
            exchange.sendResponseHeaders(503, -1);
        } else {
            int from = ignoreRange ? 0 : start;
            // The end is inclusive: 1024-2047 yields 1024 bytes, minus shortBy; in whole-file mode
            // the full array is sent with 200.
            int count = ignoreRange ? data.length : end - start + 1 - shortBy;
            exchange.sendResponseHeaders(ignoreRange ? 200 : 206, count);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, from, count);
            }
        }
        exchange.close();
    }
}
