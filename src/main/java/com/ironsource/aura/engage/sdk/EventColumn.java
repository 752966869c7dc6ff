/*
 * Holds one table column's name and SQL type, and converts it to and from a small JSON object with
 * "name" and "type" keys.
 */
package com.ironsource.aura.engage.sdk;

import org.json.JSONException;
import org.json.JSONObject;

class EventColumn {

    public EventColumn() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private String name;

    private String type;

    /**
     * A JSONException is printed and the object built so far is still serialized and returned.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("name", name);
            jsonObject.accumulate("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * On malformed JSON or a missing key the exception is printed, and a column with whatever
     * fields were read (possibly both null) is returned, so callers get no error signal.
     */
    public static EventColumn fromJson(String json) {
        EventColumn column = new EventColumn();
        try {
            JSONObject jsonObject = new JSONObject(json);
            column.name = jsonObject.getString("name");
            column.type = jsonObject.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return column;
    }

}
