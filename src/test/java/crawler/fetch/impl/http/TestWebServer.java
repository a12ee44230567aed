package crawler.fetch.impl.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * A small web site on 127.0.0.1 for the crawl tests: pages by path (with or without query), 404
 * for the rest, and a log of every request.
 */
final class TestWebServer implements AutoCloseable {

    interface Page {
        void serve(HttpExchange x) throws IOException;
    }

    static final class Request {
        final String method, path, body;
        final Headers headers;
        /**
         * Stamped when the Request is built, right after its body is read, so tests can check the
         * order and spacing of requests.
         */
        final long time = System.currentTimeMillis();

        Request(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    final Map<String, Page> pages = new ConcurrentHashMap<>();
    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final ExecutorService exec = Executors.newFixedThreadPool(4);
    private final HttpServer server;

    TestWebServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" catches every path.
        server.createContext("/", this::handle);
        server.setExecutor(exec);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TestWebServer html(String path, String body) {
        pages.put(path, page("text/html; charset=UTF-8", body));
        return this;
    }

    static Page page(String type, String body) {
        return x -> send(x, 200, type, body);
    }

    static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (null != type) {
            x.getResponseHeaders().set("Content-Type", type);
        }
        // A length of -1 tells HttpServer there is no body, which an empty reply needs; a positive
        // length sends a fixed Content-Length.
        x.sendResponseHeaders(status, 0 == b.length ? -1 : b.length);
        x.getResponseBody().write(b);
    }

    /** The requests of a method and path, in order. */
    List<Request> requests(String method, String path) {
        return requests.stream().filter(r -> r.method.equals(method) && r.path.equals(path)).collect(Collectors.toList());
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            URI u = x.getRequestURI();
            // The raw forms keep percent-encoding, so keys in pages must be written encoded.
            String path = u.getRawPath() + (null == u.getRawQuery() ? "" : "?" + u.getRawQuery());
            // The body is read before the Page runs so a handler can find its own request body in
            // the log.
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(x.getRequestMethod(), path, x.getRequestHeaders(), body));
            // e.g. /p?x=1 uses its own page if one is registered, else the /p page.
            Page p = pages.containsKey(path) ? pages.get(path) : pages.get(u.getRawPath());
            if (null == p) {
                send(x, 404, "text/plain", "not found");
            } else {
                p.serve(x);
            }
        } finally {
            // Closing in finally ends the exchange even when a Page throws.
            x.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        exec.shutdownNow();
    }
}
