package com.galtenia.songs.fatnahits;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The songs' server for the tests, on the port of the app's base URL: serves stubs/songs, answers
 * 404 for the missing file, HTML for *.html, and for the stalled file sends a little, waits for
 * release, then sends 3 MB more.
 */
final class TestServer implements AutoCloseable {
    /**
     * Both latches count only once: after release, later stalled requests no longer wait.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Set by the tests while handler threads read them.
     */
    volatile String missing = "";
    volatile String stalled = "";
    private final HttpServer server;

    TestServer() throws IOException {
        // Fixed port 8535 on loopback; creation fails if the port is taken, for example by
        // SongServer started on it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8535), 0);
        server.createContext("/", exchange -> {
            String name = new File(exchange.getRequestURI().getPath()).getName();
            File file = new File("stubs/songs", name);
            byte[] body = name.endsWith(".html") ? "<html></html>".getBytes() : null;
            // *.html is answered even with no such file on disk.
            if (body == null && (name.equals(missing) || !file.isFile())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", body != null ? "text/html" : "audio/mpeg");
            boolean stall = name.equals(stalled);
            // A length of 0 means chunked, so the stalled reply announces no size; -1 above means
            // no body.
            exchange.sendResponseHeaders(200, stall ? 0 : body != null ? body.length : file.length());
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body != null ? body : Files.readAllBytes(file.toPath()));
                if (stall) {
                    output.flush();
                    requested.countDown();
                    // Waits at most 20 seconds, then sends the rest anyway.
                    release.await(20, TimeUnit.SECONDS);
                    output.write(new byte[3 * 1024 * 1024]);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
    }

    @Override
    public void close() {
        // Frees a handler still waiting on release before the server stops.
        release.countDown();
        server.stop(0);
    }
}
