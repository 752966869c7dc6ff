package com.ironsource.aura.engage.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A database's name, version and tables, kept in the preferences as JSON so that the database is
 * reopened with the schema it was created with.
 */
class DatabaseSchema {

    private String name;
    private int version;
    private List<DatabaseTable> tables = new ArrayList<>();

    public DatabaseSchema() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<DatabaseTable> getTables() {
        return tables;
    }

    public void addTable(DatabaseTable table) {
        tables.add(table);
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("version", version);
            JSONArray tablesJson = new JSONArray();
            for (DatabaseTable table : tables) {
                tablesJson.put(table.toJson());
            }
            json.put("tables", tablesJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns null for a null or empty string, and for JSON that cannot be read.
     */
    public static DatabaseSchema fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            DatabaseSchema schema = new DatabaseSchema();
            schema.name = jsonObject.getString("name");
            schema.version = jsonObject.getInt("version");
            JSONArray tablesJson = jsonObject.getJSONArray("tables");
            for (int i = 0; i < tablesJson.length(); i++) {
                schema.tables.add(DatabaseTable.fromJson(tablesJson.getString(i)));
            }
            return schema;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
