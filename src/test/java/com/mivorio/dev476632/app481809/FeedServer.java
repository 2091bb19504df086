/*
 * An in-process HTTP server for tests, built on the JDK's com.sun.net.httpserver, that serves the
 * files under stubs/server on a fixed local port. Each request is first counted per path and then
 * answered, in order of preference, by a reply a test has registered for that exact path, by the
 * matching file, or by a 404. hold() lets a test stall a response partway through so it can watch
 * a download while it is still in progress. The maps are concurrent because the handler runs on
 * the server's threads while the test thread registers replies and reads counts. Closing the
 * server frees the port for the next test.
 */
package com.mivorio.dev476632.app481809;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The machine's stand-in web server for tests: serves stubs/server at the address the app's
 * settings name, with answers a test puts in place of a file.
 */
final class FeedServer implements AutoCloseable {
    /**
     * Must stay in step with the host and port bound in the constructor.
     */
    static final String BASE = "http://localhost:8765";

    private final HttpServer server;
    /**
     * Each registered reply is kept as status, content type and body, in that order.
     */
    private final Map<String, String[]> replies = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();

    FeedServer() throws IOException {
        Path root = Paths.get("stubs/server");
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the answer is chosen, so 404s and registered replies also count as
            // hits.
            hits.merge(path, 1, Integer::sum);
            String[] reply = replies.get(path);
            // The leading slash is dropped so the path resolves under root; the startsWith(root)
            // check below answers 404 for any path that normalizes to outside stubs/server.
            Path file = root.resolve(path.substring(1)).normalize();
            byte[] body;
            int status = 200;
            String type;
            // A registered reply takes precedence over a file at the same path.
            if (reply != null) {
                status = Integer.parseInt(reply[0]);
                type = reply[1];
                body = reply[2].getBytes(StandardCharsets.UTF_8);
            } else if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                String name = file.toString();
                // The content type is chosen by file extension, and anything not ending in .mp3 or
                // .xml is sent as text/html.
                type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".xml") ? "application/rss+xml" : "text/html";
            } else {
                status = 404;
                type = "text/plain";
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is sent up front, since the whole body is already in memory, so a
            // held response still announces its true size.
            exchange.sendResponseHeaders(status, body.length);
            CountDownLatch hold = holds.get(path);
            try (OutputStream out = exchange.getResponseBody()) {
                if (hold != null) {
                    // Sends the first quarter and flushes; a 1000-byte body sends bytes 0 to 249
                    // now and the remaining 750 later.
                    out.write(body, 0, body.length / 4);
                    out.flush();
                    try {
                        // Waits at most 20 seconds; if the latch is never counted down, the rest
                        // of the body is sent anyway once that time is up.
                        hold.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, and the remaining bytes are still written.
                        Thread.currentThread().interrupt();
                    }
                    out.write(body, body.length / 4, body.length - body.length / 4);
                } else {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** Answers path with this status, content type and body from now on. */
    void reply(String path, int status, String contentType, String body) {
        replies.put(path, new String[] { String.valueOf(status), contentType, body });
    }

    /** Sends a quarter of path's body, and the rest once the latch is counted down. */
    CountDownLatch hold(String path) {
        // The hold stays registered, so every later request for the path is held on the same
        // latch.
        CountDownLatch latch = new CountDownLatch(1);
        holds.put(path, latch);
        return latch;
    }

    /** How often path was asked for. */
    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        // Stops with no grace period for exchanges still running.
        server.stop(0);
    }
}
