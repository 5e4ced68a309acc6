/*
 * Runs an HttpServer from the JDK on the loopback interface, at a port the system picks. A single
 * handler on "/" stores each request's method, headers and body in public fields, then answers
 * with whatever status, cookie and body the test set. The fields are volatile because the handler
 * runs on a server thread while the test reads and writes them on its own thread. Tests set the
 * response fields before the request is made and read the recorded ones after it; close stops the
 * server.
 */
package com.caltavik.android.core.tabs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A one-page HTTP server on this machine for the tests of the HTTP calls: it answers every
 * request with the status, headers and body given, after the delay given, and keeps the last
 * request it got.
 */
public class TestServer implements AutoCloseable {

    /**
     * Defaults to 200, so a test only needs to set status when it wants an error reply.
     */
    public volatile int status = 200;
    public volatile String body = "";
    public volatile String setCookie;
    public volatile long delayMillis;
    public volatile String method, requestBody, contentType, authorization, referer;

    private final HttpServer server;

    public TestServer() throws Exception {
        // Port 0 lets the system choose a free port, and url reads the real port back. A backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            referer = exchange.getRequestHeaders().getFirst("Referer");
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            // The whole request body is read before any reply, so requestBody is complete by the
            // time the client sees a response.
            exchange.getRequestBody().transferTo(in);
            requestBody = in.toString("UTF-8");
            try {
                // A delay of 0 returns at once. A longer delay keeps the client waiting, so a test
                // can act while a download is still running.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so server shutdown can still see it.
                Thread.currentThread().interrupt();
            }
            if (setCookie != null) {
                exchange.getResponseHeaders().set("Set-Cookie", setCookie);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For an empty body the length passed is 0, which HttpServer treats as chunked
            // transfer. Closing the stream after writing nothing ends the reply with an empty
            // body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 means stop does not wait for exchanges still in progress.
        server.stop(0);
    }
}
