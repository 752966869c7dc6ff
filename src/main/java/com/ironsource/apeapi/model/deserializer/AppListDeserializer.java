/*
 * Converts a JSON array into App objects and attaches to each the ProductInfo decoded from its
 * Base64 token field before App.init fills the token-based fields. Elements that deserialize to
 * null, carry an empty token, or throw anywhere during decoding are skipped, so the list can be
 * shorter than the array.
 */
package com.ironsource.apeapi.model.deserializer;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.ProductInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A deserializer for App list.
 * In order to work correctly, this parser adds Token data to each App.
 */
public class AppListDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseApps(json, typeOfT, context);
    }

    public List<App> parseApps(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        List<App> apps = new ArrayList<>();

        // Input that is not an array throws here, outside the per-element try, so the whole parse
        // fails instead of one element.
        JsonArray appsJson = json.getAsJsonArray();
        for (JsonElement appElement : appsJson) {
            App app;
            try {
                app = context.deserialize(appElement, App.class);
                if (app == null) {
                    continue;
                }

                // With no token key, get returns null; the resulting NullPointerException is
                // caught below and the element is skipped.
                String tokenEncoded = appElement.getAsJsonObject().get("token").getAsString();
                if (tokenEncoded.isEmpty()) {
                    continue;
                }

                // Flag 0 is Base64.DEFAULT.
                byte[] data = Base64.decode(tokenEncoded, 0);
                String json64 = new String(data, "UTF-8");
                JsonParser parser = new JsonParser();
                JsonElement tokenElement = parser.parse(json64);
                ProductInfo productInfo = context.deserialize(tokenElement, ProductInfo.class);
                app.setProductInfo(productInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
                continue;
            }
            app.init();
            apps.add(app);
        }

        return apps;
    }
}
