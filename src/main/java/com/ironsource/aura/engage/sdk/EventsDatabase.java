package com.ironsource.aura.engage.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes events in the Events table (see EventsTableSchema). Columns are named in
 * camelCase after the event's fields; events are ordered by _id, oldest first. A sent event is
 * found again by its message id, which is unique per event.
 */
class EventsDatabase {

    private static final String TABLE_EVENTS = "Events";

    static boolean insertEvent(SQLiteDatabase db, ReportEvent event) {
        ContentValues values = new ContentValues();
        values.put("eventName", event.getEventName());
        values.put("customerEventTypeName", event.getCustomerEventTypeName());
        values.put("valueName", event.getValueName());
        values.put("valueUnit", event.getValueUnit());
        values.put("numericValue", event.getNumericValue());
        values.put("textValue", event.getTextValue());
        values.put("eventTypeName", event.getEventTypeName());
        values.put("reasonRorBatching", event.getReasonForBatching());
        values.put("sendingDate", event.getSendingDate());
        values.put("eventDate", event.getEventDate());
        values.put("messageId", event.getMessageId());
        values.put("basketId", event.getBasket());
        values.put("itemQuantity", event.getItemQuantity());
        values.put("campaignId", event.getCampaignId());
        values.put("experimentId", event.getExperimentId());
        values.put("variantId", event.getVariantId());
        return db.insert(TABLE_EVENTS, null, values) != -1;
    }

    static ReportEvent getOldestEvent(SQLiteDatabase db) {
        List<ReportEvent> events = queryEvents(db, null, null, "1");
        return events.isEmpty() ? null : events.get(0);
    }

    static List<ReportEvent> getAllEvents(SQLiteDatabase db) {
        return queryEvents(db, null, null, null);
    }

    static ReportEvent getEventByName(SQLiteDatabase db, String eventName) {
        List<ReportEvent> events = queryEvents(db, "eventName = ?", new String[]{eventName}, "1");
        return events.isEmpty() ? null : events.get(0);
    }

    static boolean deleteOldestEvent(SQLiteDatabase db) {
        return db.delete(TABLE_EVENTS, "_id = (select min(_id) from " + TABLE_EVENTS + ")", null) > 0;
    }

    /**
     * Deletes the given events in one transaction; returns how many rows went.
     */
    static int deleteSentEvents(SQLiteDatabase db, List<ReportEvent> events) {
        int deleted = 0;
        db.beginTransaction();
        try {
            for (ReportEvent event : events) {
                deleted += db.delete(TABLE_EVENTS, "messageId = ?", new String[]{event.getMessageId()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return deleted;
    }

    private static List<ReportEvent> queryEvents(SQLiteDatabase db, String selection, String[] args, String limit) {
        List<ReportEvent> events = new ArrayList<>();
        Cursor cursor = db.query(TABLE_EVENTS, null, selection, args, null, null, "_id asc", limit);
        try {
            while (cursor.moveToNext()) {
                events.add(readEvent(cursor));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    private static ReportEvent readEvent(Cursor cursor) {
        ReportEvent event = new ReportEvent(getString(cursor, "eventName"), getString(cursor, "textValue"),
                cursor.getDouble(cursor.getColumnIndexOrThrow("numericValue")));
        event.setCustomerEventTypeName(getString(cursor, "customerEventTypeName"));
        event.setValueName(getString(cursor, "valueName"));
        event.setValueUnit(getString(cursor, "valueUnit"));
        event.setEventTypeName(getString(cursor, "eventTypeName"));
        event.setReasonForBatching(getString(cursor, "reasonRorBatching"));
        event.setSendingDate(getLong(cursor, "sendingDate"));
        event.setEventDate(getLong(cursor, "eventDate"));
        event.setMessageId(getString(cursor, "messageId"));
        event.setBasket(getString(cursor, "basketId"));
        event.setItemQuantity((int) getLong(cursor, "itemQuantity"));
        event.setCampaignId((int) getLong(cursor, "campaignId"));
        event.setExperimentId((int) getLong(cursor, "experimentId"));
        event.setVariantId((int) getLong(cursor, "variantId"));
        return event;
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
