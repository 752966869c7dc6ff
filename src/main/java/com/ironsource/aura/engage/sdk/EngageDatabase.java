/*
 * Keeps one process-wide handle on the SQLite event store and routes event reads and writes
 * through it. On first use the constructor reads the stored schema from preferences and reuses it
 * when its name matches the default database name. Otherwise it builds the default schema, saves
 * it to preferences and deletes the old database file. Every operation opens a readable or
 * writable database from the shared helper and passes it to EventsDatabase static methods, so
 * callers never hold a connection. The database path is captured once, at construction, for the
 * size check.
 */
package com.ironsource.aura.engage.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

class EngageDatabase {

    /**
     * The singleton keeps the Context for the life of the process, so the lint warning about a
     * static Context field is suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    private static EngageDatabase instance;

    private EngageDatabaseHelper databaseHelper;

    private Context context;

    private String databasePath;

    /**
     * Synchronized so that concurrent first calls build only one instance; the context passed on
     * any later call is ignored.
     */
    static synchronized EngageDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new EngageDatabase(context);
        }
        return instance;
    }

    private EngageDatabase(Context context) {
        this.context = context;
        long start = System.nanoTime();
        DatabaseSchema currentDatabase = EngagePreferences.getInstance(this.context).getDatabase();
        if (currentDatabase != null) {
            // A stored schema with any other name is treated as outdated. The default schema is
            // built first, which also overwrites the stored schema in preferences, and only then
            // is the old file deleted.
            if (currentDatabase.getName().equals("gme.db")) {
                databaseHelper = new EngageDatabaseHelper(this.context, currentDatabase);
            } else {
                // Initialize new Database
                databaseHelper = new EngageDatabaseHelper(this.context, createDefaultDatabaseInfo());
                this.context.deleteDatabase(currentDatabase.getName());
            }
        } else {
            // Create default database
            databaseHelper = new EngageDatabaseHelper(this.context, createDefaultDatabaseInfo());
        }
        // Opening the database here makes the helper create or upgrade it immediately, and it also
        // provides the file path that getDatabaseSizeKb reads.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        databasePath = db.getPath();
        EngageLog.logTiming("Created Engage DB", start);
    }

    /**
     * Builds the version 4 schema holding the events table and, as a side effect, saves its JSON
     * to preferences, so the next startup takes the reuse branch.
     */
    private DatabaseSchema createDefaultDatabaseInfo() {
        DatabaseSchema databaseSchema = new DatabaseSchema();
        databaseSchema.setName("gme.db");
        databaseSchema.setVersion(4);
        EventsTableSchema.createEventsTable(databaseSchema);
        EngagePreferences.getInstance(context).setDatabase(databaseSchema.toJson());
        return databaseSchema;
    }

    boolean insertEvent(final ReportEvent event) {
        return EventsDatabase.insertEvent(databaseHelper.getWritableDatabase(), event);
    }

    ReportEvent getNextEvent() {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        return EventsDatabase.getOldestEvent(db);
    }

    List<ReportEvent> getAllEvents() {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        return EventsDatabase.getAllEvents(db);
    }

    ReportEvent getEventById(String eventId) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        return EventsDatabase.getEventByName(db, eventId);
    }

    boolean clearEvents() {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        return EventsDatabase.deleteOldestEvent(db);
    }

    void insertEvents(final List<ReportEvent> events) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        EventsDatabase.deleteSentEvents(database, events);
    }

    /**
     * Inserts each non-null event into the given database; a null or empty list does nothing.
     * Insert results are ignored, so one failed row does not stop the rest.
     */
    void insertEvents(SQLiteDatabase database, final List<ReportEvent> events) {
        if (!ValidationUtils.isEmptyList(events)) {
            for (ReportEvent event : events) {
                if (event != null) {
                    EventsDatabase.insertEvent(database, event);
                }
            }
        }
    }

    /**
     * Reads the current file length at the stored path and converts it with integer division. A
     * 45,000-byte file gives 43 KB and then 23 after the offset; a missing file has length 0 and
     * gives -20.
     */
    long getDatabaseSizeKb() {
        File databaseFile = new File(databasePath);
        long length = databaseFile.length();
        long size = length / 1024;
        return size - 20; // Size in KB, minus a fixed 20 KB offset
    }
}
