package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Routes of the feed and remote-config client and of the app analytics tracker, answered from
 * stubs/data/apeapi:
 * <ul>
 * <li>GET /config?cd=&tk= : config.json (the remote config values).</li>
 * <li>GET /feeds/&lt;guid&gt;?cd=&tk= : feeds/&lt;guid&gt;.json, whose feeds name apps of apps.json by
 * package. Each app is filled in from the catalogue, apps whose minSdk is above the client's "osvc"
 * (in cd) are left out, and the app's "token" is sent Base64-encoded with its package as
 * catalog_app_id. 404 for an unknown feed.</li>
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

    private static StubServer.Reply feed(StubServer server, StubServer.Received request) throws IOException {
        String guid = request.path.substring("/feeds/".length());
        String feedText = guid.isEmpty() || guid.contains("/") ? null : server.dataText("apeapi/feeds/" + guid + ".json");
        if (feedText == null) {
            return StubServer.Reply.status(404);
        }
        JsonObject product = JsonParser.parseString(feedText).getAsJsonObject();
        JsonObject catalogue = JsonParser.parseString(server.dataText("apeapi/apps.json")).getAsJsonObject();
        JsonObject clientData = request.query.containsKey("cd")
                ? JsonParser.parseString(request.query.get("cd")).getAsJsonObject() : new JsonObject();
        int sdk = clientData.has("osvc") ? clientData.get("osvc").getAsInt() : Integer.MAX_VALUE;

        for (JsonElement feedElement : product.getAsJsonArray("feeds")) {
            JsonObject feed = feedElement.getAsJsonObject();
            JsonArray apps = new JsonArray();
            for (JsonElement packageName : feed.getAsJsonArray("apps")) {
                JsonObject app = catalogue.getAsJsonObject(packageName.getAsString()).deepCopy();
                JsonElement minSdk = app.remove("minSdk");
                if (minSdk != null && minSdk.getAsInt() > sdk) {
                    continue;
                }
                JsonObject token = app.getAsJsonObject("token");
                token.add("catalog_app_id", packageName);
                app.addProperty("token", Base64.getEncoder().encodeToString(
                        token.toString().getBytes(StandardCharsets.UTF_8)));
                apps.add(app);
            }
            feed.add("apps", apps);
        }
        return StubServer.Reply.json(product.toString());
    }

    private static StubServer.Reply analytics(StubServer server, StubServer.Received request) {
        if (request.method.equals("POST")) {
            return StubServer.Reply.json("{\"status\":\"ok\"}");
        }
        if (request.path.equals("/analytics/hits")) {
            JsonArray bodies = new JsonArray();
            for (StubServer.Received hit : server.received("/analytics")) {
                if (hit.method.equals("POST")) {
                    bodies.add(JsonParser.parseString(hit.body));
                }
            }
            return StubServer.Reply.json(bodies.toString());
        }
        return null;
    }
}
