/*
 * Describes the Events table as ordered pairs of column name and SQL type. Each pair becomes an
 * EventColumn on a DatabaseTable; the table then builds its create statement and is added to the
 * given schema.
 */
package com.ironsource.aura.engage.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

class EventsTableSchema {

    static void createEventsTable(DatabaseSchema databaseSchema) {
        DatabaseTable eventsTable = new DatabaseTable();
        eventsTable.setTableName("Events");
        // LinkedHashMap keeps insertion order, so the columns appear in the create statement in
        // exactly the order listed below, with _id first.
        Map<String, String> columnsMap = new LinkedHashMap<>();
        columnsMap.put("_id", "integer primary key autoincrement");
        columnsMap.put("eventName", "text");
        columnsMap.put("customerEventTypeName", "text");
        columnsMap.put("valueName", "text");
        columnsMap.put("valueUnit", "text");
        columnsMap.put("numericValue", "double");
        columnsMap.put("textValue", "text");
        columnsMap.put("attributes", "text");
        columnsMap.put("eventTypeId", "integer");
        columnsMap.put("eventTypeName", "text");
        columnsMap.put("eventId", "text");
        columnsMap.put("reasonRorBatching", "text");
        columnsMap.put("sendingDate", "numeric");
        columnsMap.put("eventDate", "numeric");
        columnsMap.put("messageId", "text");
        columnsMap.put("extraData", "text");
        columnsMap.put("basketId", "text");
        columnsMap.put("itemQuantity", "integer");
        columnsMap.put("incentiveId", "text");
        columnsMap.put("campaignId", "integer");
        columnsMap.put("experimentId", "integer");
        columnsMap.put("variantId", "integer");
        columnsMap.put("eventStatus", "text");
        addColumns(databaseSchema, eventsTable, columnsMap);
    }

    /**
     * buildCreateStatement runs only after every column has been added, so the statement covers
     * the full column list. The table joins the schema last, already complete.
     */
    private static void addColumns(DatabaseSchema databaseSchema, DatabaseTable eventsTable, Map<String, String> columnsMap) {
        for (Map.Entry<String, String> column : columnsMap.entrySet()) {
            EventColumn eventColumn = new EventColumn();
            eventColumn.setName(column.getKey());
            eventColumn.setType(column.getValue());
            eventsTable.addColumn(eventColumn);
        }
        eventsTable.buildCreateStatement();
        databaseSchema.addTable(eventsTable);
    }
}
