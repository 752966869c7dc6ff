package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the servers the app and its SDKs talk to, which can't be had here: a small HTTP server
 * on 127.0.0.1 that answers from the data folder (stubs/data) and keeps every request it receives.
 * Text files under the data folder may name "{{base}}", replaced by this server's own base URL, so that
 * icons, banners, click and tracking URLs point back at it. Parts of the project add their routes with
 * {@link #route}; a GET that no route takes is answered with the data file of the same path, any other
 * request that no route takes with 404.
 * Start it with stubs/server.sh, or in-process with {@code new StubServer(dataDir).start(0)}.
 */
public class StubServer {

    /** One request as the server received it. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Received(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** An answer: status, content type and body. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final String location;

        public Reply(int status, String contentType, byte[] body) {
            this(status, contentType, body, null);
        }

        private Reply(int status, String contentType, byte[] body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        /** A reply with no content; an error (4xx, 5xx) carries its status as a short text, as a server's does. */
        public static Reply status(int status) {
            return new Reply(status, "text/plain", status >= 400
                    ? ("HTTP " + status).getBytes(StandardCharsets.UTF_8) : new byte[0]);
        }

        public static Reply redirect(String location) {
            return new Reply(302, "text/plain", new byte[0], location);
        }
    }

    /** A route's work: the request in, the reply out (null: not this route's, fall through). */
    public interface Route {
        Reply handle(StubServer server, Received request) throws IOException;
    }

    private final Path dataDir;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private HttpServer http;

    public StubServer(Path dataDir) {
        this.dataDir = dataDir;
        Routes.register(this);
    }

    /** Adds a route for every path that starts with the prefix; the first added prefix that matches wins. */
    public StubServer route(String pathPrefix, Route route) {
        routes.put(pathPrefix, route);
        return this;
    }

    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** What the server received, oldest first, of the requests whose path starts with the prefix. */
    public List<Received> received(String pathPrefix) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.path.startsWith(pathPrefix)) {
                result.add(r);
            }
        }
        return result;
    }

    /** A text file of the data folder (".json" may be left off) with {{base}} filled in, or null. */
    public String dataText(String relativePath) throws IOException {
        Path file = dataFile(relativePath);
        return file == null ? null : new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("{{base}}", baseUrl());
    }

    /** The data file at the path, or at the path with ".json" added; null when neither exists. */
    Path dataFile(String relativePath) {
        for (String name : new String[] {relativePath, relativePath + ".json"}) {
            Path file = dataDir.resolve(name.replaceFirst("^/+", "")).normalize();
            if (file.startsWith(dataDir) && Files.isRegularFile(file)) {
                return file;
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Received request = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    parseQuery(exchange.getRequestURI().getRawQuery()), readBody(exchange.getRequestBody()));
            received.add(request);
            System.out.println("stub server: " + request);
            Reply reply = null;
            for (Map.Entry<String, Route> entry : routes.entrySet()) {
                if (request.path.startsWith(entry.getKey())) {
                    reply = entry.getValue().handle(this, request);
                    if (reply != null) {
                        break;
                    }
                }
            }
            if (reply == null) {
                reply = staticFile(request);
            }
            send(exchange, reply);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(exchange, new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        }
    }

    private Reply staticFile(Received request) throws IOException {
        Path file = request.method.equals("GET") ? dataFile(request.path) : null;
        if (file == null) {
            return Reply.status(404);
        }
        String name = file.getFileName().toString();
        if (name.endsWith(".png")) {
            return new Reply(200, "image/png", Files.readAllBytes(file));
        }
        String type = name.endsWith(".json") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
        return new Reply(200, type, dataText(request.path).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8321;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data").toAbsolutePath().normalize();
        StubServer server = new StubServer(data).start(port);
        System.out.println("stub server on " + server.baseUrl() + ", data " + data);
    }
}
