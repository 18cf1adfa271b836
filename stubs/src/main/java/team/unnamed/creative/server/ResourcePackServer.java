/*
 * Stand-in for creative-server's ResourcePackServer (unnamed/creative), which Maven Central does not serve.
 * Only what msb3 calls: server().address(host, port).pack(BuiltResourcePack).build() and start().
 * It serves the pack's zip to every HTTP request; the JDK's com.sun.net.httpserver does the work.
 */
package team.unnamed.creative.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import team.unnamed.creative.BuiltResourcePack;

/**
 * Answers every request under / with the same zip through the JDK's HttpServer, and unlike
 * creative-server's class it offers no stop().
 */
public final class ResourcePackServer {

    private final HttpServer server;

    private ResourcePackServer(HttpServer server) {
        this.server = server;
    }

    public static Builder server() {
        return new Builder();
    }

    public void start() {
        server.start();
    }

    public static final class Builder {

        private InetSocketAddress address;
        private BuiltResourcePack pack;

        public Builder address(String host, int port) {
            this.address = new InetSocketAddress(host, port);
            return this;
        }

        public Builder pack(BuiltResourcePack pack) {
            this.pack = pack;
            return this;
        }

        public ResourcePackServer build() {
            try {
                var bytes = pack.bytes();
                var server = HttpServer.create(address, 0);
                server.createContext("/", exchange -> {
                    exchange.getResponseHeaders().set("Content-Type", "application/zip");
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (var body = exchange.getResponseBody()) {
                        body.write(bytes);
                    }
                });
                return new ResourcePackServer(server);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }
}
