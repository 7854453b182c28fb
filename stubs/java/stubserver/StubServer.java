// Stand-in for the IPTV provider's servers (API and HLS streams), for the tests and the start command.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class StubServer {

    public static final String PROPERTY = "brametor.server";

    private static StubServer instance;

    private final HttpServer server;
    public final ApiHandler api;
    public final StreamHandler streams;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        api = new ApiHandler(this);
        streams = new StreamHandler(this);
        api.register(server);
        streams.register(server);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the stand-in once per JVM and points the app at it through the system property brametor.server. */
    public static synchronized String ensureStarted() throws IOException {
        if (System.getProperty(PROPERTY) == null) {
            instance = new StubServer(0);
            System.setProperty(PROPERTY, instance.baseUrl());
        }
        return System.getProperty(PROPERTY);
    }

    /** The running instance when it was started by this class loader, else null. */
    public static StubServer instance() {
        return instance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sends a whole answer with its Content-Length, as the app's HLS client requires. */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
