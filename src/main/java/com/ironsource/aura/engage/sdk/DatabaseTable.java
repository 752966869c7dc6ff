/*
 * Describes one table of an event database as a name, an ordered list of columns and the SQL text
 * that creates it. buildCreateStatement turns the columns into a create statement and stores it in
 * sqlStatement. toJson and fromJson carry all three fields through a JSON string with the keys
 * "name", "columns" and "sqlStatement", so a table can be saved and restored. Each column is
 * written and read through EventColumn's own JSON form.
 */
package com.ironsource.aura.engage.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DatabaseTable {

    private String tableName;
    /**
     * Columns keep the order in which they were added, and that order becomes the column order in
     * the create statement.
     */
    private List<EventColumn> columns = new ArrayList<EventColumn>();
    private String sqlStatement;

    public DatabaseTable() {
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void addColumn(EventColumn column) {
        columns.add(column);
    }

    public String getSqlStatement() {
        return sqlStatement;
    }

    public void setSqlStatement(String sqlStatement) {
        this.sqlStatement = sqlStatement;
    }

    /**
     * Returns false and leaves sqlStatement unchanged when there are no columns. Otherwise each
     * column is written as "name type", separated by ", ", and the separator is left off the
     * column whose name equals the last column's name. For columns id INTEGER and name TEXT in
     * table events, the result is "create table events(id INTEGER, name TEXT);".
     */
    public boolean buildCreateStatement() {
        boolean result;
        if (columns == null || columns.isEmpty()) {
            result = false;
        } else {
            StringBuilder statement = new StringBuilder();
            statement.append("create table ").append(tableName).append("(");

            final String lastColumnName = lastColumnName();
            for (EventColumn col : columns) {
                String name = col.getName();
                String type = col.getType();
                if (!TextUtils.isEmpty(lastColumnName)) {
                    if (lastColumnName.compareTo(name) != 0) {
                        statement.append(name).append(" ").append(type).append(", ");
                    } else {
                        statement.append(name).append(" ").append(type);
                    }
                }
            }
            statement.append(");");
            setSqlStatement(statement.toString());
            result = true;
        }
        return result;
    }

    /**
     * Only called after the empty check in buildCreateStatement, because an empty list would make
     * the index -1.
     */
    private String lastColumnName() {
        int lastIndex = columns.size() - 1;
        return columns.get(lastIndex).getName();
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("name", tableName);
            JSONArray colsJson = new JSONArray();
            for (EventColumn col : columns) {
                colsJson.put(col.toJson());
            }
            json.accumulate("columns", colsJson);
            json.accumulate("sqlStatement", sqlStatement);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Returns null for a null or empty string. A JSONException is printed and the table built so
     * far is returned, so any field not yet read keeps its default.
     */
    public static DatabaseTable fromJson(String json) {
        DatabaseTable table = null;

        try {
            if (!TextUtils.isEmpty(json)) {
                table = new DatabaseTable();
                JSONObject jsonObject = new JSONObject(json);
                table.tableName = jsonObject.getString("name");

                List<EventColumn> columns = new ArrayList<>();
                JSONArray colsJson = jsonObject.getJSONArray("columns");
                if (colsJson.length() > 0) {
                    for (int i = 0; i < colsJson.length(); i++) {
                        columns.add(EventColumn.fromJson(colsJson.getString(i)));
                    }
                }
                table.columns = columns;
                table.sqlStatement = jsonObject.getString("sqlStatement");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return table;
    }
}
