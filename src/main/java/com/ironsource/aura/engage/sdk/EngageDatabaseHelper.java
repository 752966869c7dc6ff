package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database a DatabaseSchema describes and creates its tables from their CREATE
 * statements. A version change drops the tables and creates them again.
 */
class EngageDatabaseHelper extends SQLiteOpenHelper {

    private final DatabaseSchema schema;

    EngageDatabaseHelper(Context context, DatabaseSchema schema) {
        super(context, schema.getName(), null, schema.getVersion());
        this.schema = schema;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DatabaseTable table : schema.getTables()) {
            db.execSQL(table.getSqlStatement());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (DatabaseTable table : schema.getTables()) {
            db.execSQL("drop table if exists " + table.getTableName());
        }
        onCreate(db);
    }
}
