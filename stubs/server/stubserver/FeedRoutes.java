package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes of the feed and remote-config client and of the app analytics tracker, answered from
 * stubs/data/apeapi:
 * <ul>
 * <li>GET /config?cd=&tk= : config.json (the remote config values).</li>
 * <li>GET /feeds/&lt;guid&gt;?cd=&tk=[&count=&page=] : feeds/&lt;guid&gt;.json, whose feeds name apps of
 * apps.json by package. Each app is filled in from the catalogue, apps whose minSdk is above the
 * client's "osvc" (in cd) are left out, each feed is paged by count/page, and the app's "token" is
 * sent Base64-encoded with its package as catalog_app_id. 404 for an unknown feed.</li>
 * <li>GET /apeapi/click/&lt;package&gt; : redirects to the app's store page (a click URL);
 * GET /apeapi/impression/&lt;package&gt; : 204 (an impression URL). Both are kept as received.</li>
 * <li>POST /analytics and /analytics/bulk : the atom tracker's single and bulk endpoints; hits are kept
 * as received. GET /analytics/hits lists the bodies of the hits received so far.</li>
 * </ul>
 */
final class FeedRoutes {

    private FeedRoutes() {
    }

    static void register(StubServer server) {
        server.route("/config", (s, request) -> json(s.dataText("apeapi/config.json")));
        server.route("/feeds/", FeedRoutes::feed);
        server.route("/apeapi/click/", (s, request) -> StubServer.Reply.redirect(
                "market://details?id=" + request.path.substring("/apeapi/click/".length())
                        + "&referrer=utm_source%3Dstub"));
        server.route("/apeapi/impression/", (s, request) -> StubServer.Reply.status(204));
        server.route("/analytics", FeedRoutes::analytics);
    }

    private static StubServer.Reply json(String text) {
        return text == null ? StubServer.Reply.status(404) : StubServer.Reply.json(text);
    }

    @SuppressWarnings("unchecked")
    private static StubServer.Reply feed(StubServer server, StubServer.Received request) throws IOException {
        String guid = request.path.substring("/feeds/".length());
        String feedText = guid.isEmpty() || guid.contains("/") ? null : server.dataText("apeapi/feeds/" + guid + ".json");
        if (feedText == null) {
            return StubServer.Reply.status(404);
        }
        Map<String, Object> product = (Map<String, Object>) Json.parse(feedText);
        Map<String, Object> catalogue = (Map<String, Object>) Json.parse(server.dataText("apeapi/apps.json"));
        Map<String, Object> clientData = request.query.containsKey("cd")
                ? (Map<String, Object>) Json.parse(request.query.get("cd")) : new LinkedHashMap<>();
        int sdk = Integer.parseInt(String.valueOf(clientData.getOrDefault("osvc", Integer.MAX_VALUE)));
        int count = Integer.parseInt(request.query.getOrDefault("count", String.valueOf(Integer.MAX_VALUE)));
        int page = Integer.parseInt(request.query.getOrDefault("page", "1"));

        for (Object feedObject : (List<Object>) product.get("feeds")) {
            Map<String, Object> feed = (Map<String, Object>) feedObject;
            List<Object> apps = new ArrayList<>();
            for (Object packageName : (List<Object>) feed.get("apps")) {
                Map<String, Object> app = new LinkedHashMap<>((Map<String, Object>) catalogue.get(packageName));
                Object minSdk = app.remove("minSdk");
                if (minSdk != null && ((Number) minSdk).intValue() > sdk) {
                    continue;
                }
                Map<String, Object> token = new LinkedHashMap<>((Map<String, Object>) app.get("token"));
                token.put("catalog_app_id", packageName);
                app.put("token", Base64.getEncoder().encodeToString(
                        Json.write(token).getBytes(StandardCharsets.UTF_8)));
                apps.add(app);
            }
            long from = Math.min((long) (page - 1) * count, apps.size());
            long to = Math.min(from + count, apps.size());
            feed.put("apps", new ArrayList<>(apps.subList((int) from, (int) to)));
        }
        return StubServer.Reply.json(Json.write(product));
    }

    private static StubServer.Reply analytics(StubServer server, StubServer.Received request) {
        if (request.method.equals("POST")) {
            return StubServer.Reply.json("{\"status\":\"ok\"}");
        }
        if (request.path.equals("/analytics/hits")) {
            List<Object> bodies = new ArrayList<>();
            for (StubServer.Received hit : server.received("/analytics")) {
                if (hit.method.equals("POST")) {
                    bodies.add(Json.parse(hit.body));
                }
            }
            return StubServer.Reply.json(Json.write(bodies));
        }
        return null;
    }

    /** A small JSON reader and writer: objects as Maps, arrays as Lists, numbers as Long or Double. */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.pos != text.length()) {
                throw new IllegalArgumentException("trailing text at " + json.pos);
            }
            return value;
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String separator = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(separator);
                    writeString(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String separator = "";
                for (Object item : (List<?>) value) {
                    out.append(separator);
                    write(item, out);
                    separator = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                writeString((String) value, out);
            } else {
                out.append(value);
            }
        }

        private static void writeString(String s, StringBuilder out) {
            out.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }

        private Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (text.charAt(pos) == '}') {
                    pos++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (text.charAt(pos++) == ',');
                check(text.charAt(pos - 1) == '}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (text.charAt(pos) == ']') {
                    pos++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (text.charAt(pos++) == ',');
                check(text.charAt(pos - 1) == ']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            check(!number.isEmpty());
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
                if (c == '\\') {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private void expect(char c) {
            check(text.charAt(pos++) == c);
        }

        private void check(boolean ok) {
            if (!ok) {
                throw new IllegalArgumentException("bad JSON at " + pos);
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
