package com.mivorio.dev687069.app841757.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the outside servers the app's tracks live on: an HTTP server on this machine
 * (localhost:8757, the address the track arrays name). The start and the tests run it.
 */
public final class StubServer {
    public static final int PORT = 8757;

    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    public static StubServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/stream", new StreamServer());
        new PodcastHost(new File("stubs/server/files")).register(server);
        server.start();
        return new StubServer(server);
    }

    public void stop() {
        server.stop(0);
    }
}
