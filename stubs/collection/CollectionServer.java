/*
 * Stand-in for the recording SDK's collection server, which cannot be had here. It listens on
 * 127.0.0.1 only, at the port the setting collection.port gives (8765 by default, as the
 * manifest's service meta-data say; 0 picks a free port), serves the configuration file
 * stubs/collection/config.json (or the file the setting collection.config names) for GET, and
 * keeps every POSTed report so a run or a test can read what arrived. Each answer carries the
 * configuration version (_cls_cfgver) and a fresh session token (_token); the version goes up
 * whenever the configuration is replaced.
 */
package collection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionServer {

    /** One request as it arrived. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Received(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private volatile String config;
    private volatile int configVersion = 1;
    private int failingStatus;
    private int acceptsLeft;
    private int tokens;

    public CollectionServer(int port, String config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on the port and with the configuration file the settings give. */
    public static CollectionServer fromSettings() throws IOException {
        String file = System.getProperty("collection.config", "stubs/collection/config.json");
        String config = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        CollectionServer server = new CollectionServer(Integer.getInteger("collection.port", 8765), config);
        server.start();
        return server;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/path */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /** Serves another configuration from now on, under the next version. */
    public synchronized void setConfig(String config) {
        this.config = config;
        configVersion++;
    }

    /**
     * After the next accepted requests, every request is answered with this status and not kept;
     * status 0 accepts them all again.
     */
    public synchronized void failAfter(int accepted, int status) {
        acceptsLeft = accepted;
        failingStatus = status;
    }

    /** Every request kept so far, in order. */
    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), header.getValue().get(0));
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String method = exchange.getRequestMethod();
        byte[] answer = new byte[0];
        int status = 200;
        synchronized (this) {
            if (failingStatus != 0 && acceptsLeft-- <= 0) {
                status = failingStatus;
            } else {
                received.add(new Received(method, exchange.getRequestURI().toString(), headers, body));
                if ("GET".equals(method)) {
                    answer = config.getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                }
                exchange.getResponseHeaders().set("_cls_cfgver", String.valueOf(configVersion));
                exchange.getResponseHeaders().set("_token", "t" + (++tokens));
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        CollectionServer server = fromSettings();
        System.out.println("collection server on " + server.url("/"));
    }
}
