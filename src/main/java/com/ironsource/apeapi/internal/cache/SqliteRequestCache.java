/*
 * Stores request responses in one SQLite table, "requests", and finds them by their tag string.
 * The constructor opens a writable database through DbHelper, which creates the table the first
 * time. insert writes a row stamped with the current time and returns it as a CacheEntry.
 * findByTag reads a matching row back into the same type, and remove and clear delete rows. The
 * database handle is shared by all methods, and insert, findByTag and remove are synchronized on
 * the instance.
 */
package com.ironsource.apeapi.internal.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ironsource.apeapi.internal.log.APELogManager;

/**
 * SQLite based implementation of the library's {@link com.ironsource.apeapi.internal.cache.CacheStore} interface.
 */
public class SqliteRequestCache implements CacheStore {

    private SQLiteDatabase database;

    public SqliteRequestCache(Context c) {
        DbHelper helper = new DbHelper(c);
        // getWritableDatabase opens or creates the file, running onCreate the first time, so
        // construction does disk I/O.
        this.database = helper.getWritableDatabase();
    }

    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            // Schema version 1; raising it calls onUpgrade on existing installs instead of
            // onCreate.
            super(context, "APECachedRequestsRepo.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            APELogManager.debug("called", APELogManager.ELogScope.LIB_DEVELOPER);
            sqLiteDatabase.execSQL("CREATE TABLE requests"
                    + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "timestamp INTEGER,"
                    + "data TEXT, "
                    + "url TEXT, "
                    + "status INTEGER, "
                    + "tag TEXT"
                    + ")");
        }

        /**
         * Only logs, so a version bump keeps the existing table and its rows unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            APELogManager.debug("oldVersion:" + oldVersion + " , newVersion:" + newVersion, APELogManager.ELogScope.LIB_DEVELOPER);
        }

    }

    /**
     * Snapshot of one row; it copies the column values, so later database changes don't alter it.
     */
    public class CachedRequestRow implements CacheEntry {
        private final long id;
        private final String data;
        private final long timestamp;
        private final String url;
        private final int status;
        private final String tag;

        protected CachedRequestRow(long id, String data, long timestamp, String url, int status, String tag) {
            this.id = id;
            this.data = data;
            this.timestamp = timestamp;
            this.url = url;
            this.status = status;
            this.tag = tag;
        }

        @Override
        public String getData() {
            return this.data;
        }

        @Override
        public long getTimestamp() {
            return this.timestamp;
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }


    @Override
    public synchronized void remove(CacheEntry entry) {
        // Deletes every row with this tag, not just the row the entry came from.
        String whereClause = "tag = ?";
        String[] whereArgs = {String.valueOf(entry.getTag())};
        database.delete("requests", whereClause, whereArgs);
    }


    @Override
    public synchronized CacheEntry insert(String url, String data, int status, String tag) {
        // Wall-clock time in milliseconds; readers compare it with System.currentTimeMillis() to
        // judge an entry's age.
        long timestamp = System.currentTimeMillis();

        ContentValues args = new ContentValues();
        args.put("data", data);
        args.put("url", url);
        args.put("timestamp", timestamp);
        args.put("status", status);
        args.put("tag", tag);

        String nullColumnHack = null;
        long rowId = database.insert("requests", nullColumnHack, args);
        // SQLiteDatabase.insert returns -1 on failure, in which case this method returns null and
        // nothing is cached.
        boolean err = rowId == -1;
        CacheEntry entry = null;
        if (!err) {
            entry = new CachedRequestRow(rowId, data, timestamp, url, status, tag);
        }
        return entry;
    }

    @Override
    public synchronized CacheEntry findByTag(String tag) {
        String tableName = "requests";
        String[] columns = null;
        String selection = "tag = ?";
        String[] selectionArgs = {String.valueOf(tag)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor =
                database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
        CachedRequestRow row = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String data = cursor.getString(cursor.getColumnIndex("data"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                long id = cursor.getLong(cursor.getColumnIndex("id"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                row = new CachedRequestRow(id, data, timestamp, url, status, tag);
            }
            cursor.close();
        }
        return row;
    }

    @Override
    public void clear() {
        // Null where-clause deletes all rows in the table.
        database.delete("requests", null, null);
    }
}
