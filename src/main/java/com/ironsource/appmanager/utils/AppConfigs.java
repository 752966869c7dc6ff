/*
 * Reads configuration maps out of feed data. readConfigMap parses a JSON object string from the
 * APE feeds settings into a key-to-string map. readAppUnitsConfig parses the "appUnitsConfig"
 * property of a ProductFeed with Gson. Both return an empty map when the text is missing or
 * invalid.
 */
package com.ironsource.appmanager.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.model.ProductFeed;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AppConfigs {

    /**
     * Builds a one-entry map holding the value under the key "af".
     */
    public static Map<String, String> createParams(String value) {
        Map<String, String> map = new HashMap<>();
        map.put("af", value);
        return map;
    }

    public static Map<String, Object> readConfigMap() {
        Map<String, Object> extraParamsMap = new HashMap<>();
        String jsonURL = APEAPIManager.INSTANCE.getFeeds().getString(OobeSettings.ConfigKeys.EXTRA_CD_PARAMS);
        if (!TextUtils.isEmpty(jsonURL)) {
            try {
                JSONObject jObject = new JSONObject(jsonURL);
                Iterator<?> keys = jObject.keys();

                while (keys.hasNext()) {
                    try {
                        String key = (String) keys.next();
                        // A value that is not a JSON string throws ClassCastException here, caught
                        // per key so the remaining keys are still read.
                        extraParamsMap.put(key, (String) jObject.get(key));
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            } catch (Exception e) {
                // Text that is not a JSON object ends the parse and returns whatever keys were
                // collected, which is none.
                Logger.logException(e);
            }
        }
        return extraParamsMap;
    }

    public static Map readAppUnitsConfig(ProductFeed feed) {
        String apps = feed.getProperty("appUnitsConfig", null);
        Map configMap = new HashMap();
        if (apps != null) {
            Gson g = new Gson();
            try {
                configMap = g.fromJson(apps, Map.class);
            } catch (JsonSyntaxException e) {
                Logger.logException(e);
            }
        }
        return configMap;
    }
}
