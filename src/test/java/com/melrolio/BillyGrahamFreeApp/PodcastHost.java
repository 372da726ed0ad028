/*
 * Runs a local HTTP server for the tests. Each request is answered from the test's replacement map
 * first, then from a file under stubs/podcast, and otherwise with 404. Bodies are written in 1 KB
 * chunks with an optional pause after each one.
 */
package com.melrolio.BillyGrahamFreeApp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves stubs/podcast on 127.0.0.1:8089, as the README's start does, with files a test may
 * replace or take away.
 */
public class PodcastHost implements AutoCloseable {
    private final HttpServer server;
    /** Replaced files by path; a null body answers 404. */
    public final Map<String, byte[]> files = new HashMap<>();
    /**
     * Content-Type overrides by request path; when a path has none, the type follows its
     * extension.
     */
    public final Map<String, String> types = new HashMap<>();
    /** A pause after each kilobyte, to keep a download running. */
    public volatile int pauseMillis;

    public PodcastHost() throws IOException {
        // Binding the fixed port throws IOException if another server still holds it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = Paths.get("stubs/podcast", path);
            // containsKey is checked rather than get, so a null entry gives 404 even when a
            // matching file exists on disk.
            byte[] body = files.containsKey(path) ? files.get(path) : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.getOrDefault(path,
                        path.endsWith(".xml") ? "text/xml" : path.endsWith(".html") ? "text/html" : "audio/x-wav"));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // A 2500-byte body goes out as 1024, 1024 and 452 bytes, each flushed and
                    // followed by pauseMillis.
                    for (int i = 0; i < body.length; i += 1024) {
                        out.write(body, i, Math.min(1024, body.length - i));
                        out.flush();
                        Thread.sleep(pauseMillis);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            }
            // The exchange is closed on every path, including 404 and a client that broke off.
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges, which frees port 8089
        // for the next test.
        server.stop(0);
    }
}
