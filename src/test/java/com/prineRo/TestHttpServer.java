package com.prineRo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 for one test; a held path sends its first byte, then waits for release(). */
final class TestHttpServer implements AutoCloseable {
    private final HttpServer server;
    final CountDownLatch released = new CountDownLatch(1);
    /**
     * Volatile so the test thread sees counts made by the handler threads.
     */
    volatile int requests;

    TestHttpServer() throws IOException {
        this(0);
    }

    TestHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String serve(String path, String contentType, byte[] body, boolean held) {
        server.createContext(path, exchange -> {
            requests++;
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length is the full body, so a client keeps waiting for the rest while
            // the path is held.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Bodies need at least one byte; an empty one fails at this write.
                out.write(body, 0, 1);
                out.flush();
                if (held)
                    released.await(10, TimeUnit.SECONDS);
                out.write(body, 1, body.length - 1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The returned URL carries the bound port, which is the free port chosen when the server
        // was built with 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        released.countDown();
        server.stop(0);
    }
}
