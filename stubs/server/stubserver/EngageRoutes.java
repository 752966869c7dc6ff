package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes of the push-engagement SDK's server (com.ironsource.aura.engage.sdk): the settings (data
 * file engage/settings.json, naming the other routes) and the endpoints they name, each answering
 * from what it receives.
 */
final class EngageRoutes {

    private EngageRoutes() {
    }

    static void register(StubServer server) {
        // GET ?api_key=..&app_package_id=..: the settings, stamped with the server's time
        server.route("/engage/settings", (s, request) -> {
            if (!request.method.equals("GET") || empty(request.query.get("api_key"))
                    || empty(request.query.get("app_package_id"))) {
                return StubServer.Reply.status(400);
            }
            return StubServer.Reply.json(s.dataText("engage/settings.json")
                    .replace("{{now}}", String.valueOf(System.currentTimeMillis())));
        });
        // POST user profile: the same app, key and push token always get the same device id
        server.route("/engage/device-id", (s, request) -> {
            String apiKey = field(request.body, "api_key");
            String packageId = field(request.body, "app_package_id");
            if (empty(apiKey) || empty(packageId)) {
                return StubServer.Reply.status(400);
            }
            String seed = apiKey + "/" + packageId + "/" + field(request.body, "token");
            return StubServer.Reply.json("{\"device_id\":\""
                    + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)) + "\"}");
        });
        // POST common payload + "events": how many events arrived
        server.route("/engage/events", (s, request) -> {
            if (empty(field(request.body, "api_key")) || !request.body.contains("\"events\":[")) {
                return StubServer.Reply.status(400);
            }
            return StubServer.Reply.json("{\"status\":\"ok\",\"received\":" + count(request.body, "\"event_name\":") + "}");
        });
        // POST common payload + enrichment params, user profile, exception report: accepted when
        // they name their api key
        for (String path : new String[] {"/engage/data-enrichment", "/engage/user-profile", "/engage/errors"}) {
            server.route(path, (s, request) -> empty(field(request.body, "api_key"))
                    ? StubServer.Reply.status(400) : StubServer.Reply.json("{\"status\":\"ok\"}"));
        }
    }

    /** A top-level string or number field of a JSON body, or null. */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\":(\"([^\"]*)\"|(-?[0-9]+))").matcher(body);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
