package com.ironsource.aura.engage.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities class to handle Json Formats.
 */
class JsonUtils {

    /**
     * This method receives a map and return a JSONObject.
     *
     * @param json The Json object.
     * @param map  A Map of values to add to the Json object.
     * @return the Json object.
     */
    @SuppressWarnings("unchecked")
    static JSONObject fillJsonObject(JSONObject json, Map<String, Object> map) {

        // A null or empty map returns json unchanged.
        if (ValidationUtils.isEmptyMap(map)) {
            return json;
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object obj = entry.getValue();

            // Null and blank values skip conversion and are written as "" by putSafely.
            if (!ValidationUtils.isEmptyValue(obj)) {
                if (obj instanceof Map<?, ?>) {
                    JSONObject jObj = fillJsonObject(new JSONObject(), (Map) obj);
                    putSafely(json, entry.getKey(), jObj);
                } else if (obj instanceof ArrayList) {
                    ArrayList<Object> list = (ArrayList<Object>) obj;
                    JSONArray jArr = new JSONArray();

                    for (int i = 0; i < list.size(); i++) {
                        Object _obj = list.get(i);

                        if (_obj instanceof Map<?, ?>) {
                            jArr.put(fillJsonObject(new JSONObject(), (Map) _obj));
                        } else {
                            jArr.put(_obj);
                        }
                    }
                    putSafely(json, entry.getKey(), jArr);
                } else {
                    putSafely(json, entry.getKey(), entry.getValue());
                }
            } else {
                putSafely(json, entry.getKey(), entry.getValue());
            }
        }

        return json;
    }

    /**
     * This method receives a string and return a map of String key -> object whereas the object is also a String Format.
     *
     * @param response The json string.
     * @return Map<String, Object>
     */
    static Map<String, Object> jsonToMap(String response) {
        Map<String, Object> res = null;
        try {
            if (TextUtils.isEmpty(response)) {
                // Empty or non-object input returns null, while "{}" returns an empty map.
                return res;
            } else if (!isValidJson(response)) {
                return res;
            }

            JSONObject obj = new JSONObject(response);

            if (!ValidationUtils.isEmptyValue(obj)) {
                Iterator<String> keys = obj.keys();

                if (keys != null) {
                    res = new HashMap<String, Object>();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Every value is read as text, and only values that themselves parse as
                        // JSON objects are kept. For example, {"a":{"b":1},"c":5} gives
                        // {a="{\"b\":1}"}, because 5 is dropped.
                        String value = obj.getString(key);

                        if (value != null && isValidJson(value)) {
                            res.put(key, value);
                        }
                    }
                }
            }
        } catch (JSONException ignored) {
            // Any parse error discards the entries collected so far.
            res = null;
        }
        return res;
    }

    /**
     * Put an object in Json object with validation for any exception.
     *
     * @param message The json object message.
     * @param key     The key of the value to insert.
     * @param value   The value to insert to the json object.
     */
    static void putSafely(JSONObject message, String key, Object value) {
        try {
            if (!ValidationUtils.isEmptyValue(value)) {
                // JSONObject.put throws on a null key or a NaN or infinite number. Such entries
                // are logged and left out.
                message.put(key, value);
            } else {
                message.put(key, "");
            }
        } catch (JSONException e) {
            EngageLog.error(e.toString());
        }
    }

    /**
     * Validate Json string.
     *
     * @param jsonInString the Json as String.
     * @return a boolean value - true if the string is a valid Json, false otherwise.
     */
    static boolean isValidJson(String jsonInString) {
        try {
            // Only a JSON object counts, so a top-level array such as "[1]" returns false.
            new JSONObject(jsonInString);
            return true;
        } catch (JSONException ignore) {
        }
        return false;
    }
}
