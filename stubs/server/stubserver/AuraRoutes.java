package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

/**
 * Routes of the offers and delivery SDK (com.ironsource.aura.sdk), whose endpoint is
 * {@code <base>/aura}: {@code config} (settings), {@code apps/<uid>} (one app, as a one-element
 * array) and {@code feed/<uid>} (a product feed), answered from stubs/data/aura. An app's "token" is
 * kept readable in the data and sent Base64-encoded, as the server sends it. {@code apk/<name>} serves
 * an APK file; {@code impression/} is only recorded.
 */
final class AuraRoutes {

    private AuraRoutes() {
    }

    static void register(StubServer server) {
        server.route("/aura/config", (s, request) -> json(s, "aura/config.json"));
        server.route("/aura/apps/", (s, request) -> json(s, "aura/apps/" + last(request.path) + ".json"));
        server.route("/aura/feed/", (s, request) -> json(s, "aura/feed/" + last(request.path) + ".json"));
        server.route("/aura/apk/", (s, request) -> {
            Path apk = s.dataFile("aura/apk/" + last(request.path));
            return apk == null ? StubServer.Reply.status(404) : new StubServer.Reply(200,
                    "application/vnd.android.package-archive", Files.readAllBytes(apk));
        });
        server.route("/aura/impression/", (s, request) -> StubServer.Reply.status(204));
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static StubServer.Reply json(StubServer server, String file) throws IOException {
        String text = server.dataText(file);
        if (text == null) {
            return StubServer.Reply.status(404);
        }
        JsonElement json = JsonParser.parseString(text);
        encodeTokens(json);
        return StubServer.Reply.json(json.toString());
    }

    private static void encodeTokens(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement child : (JsonArray) element) {
                encodeTokens(child);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getKey().equals("token") && entry.getValue().isJsonObject()) {
                    entry.setValue(new JsonPrimitive(Base64.getEncoder().encodeToString(
                            entry.getValue().toString().getBytes(StandardCharsets.UTF_8))));
                } else {
                    encodeTokens(entry.getValue());
                }
            }
        }
    }
}
