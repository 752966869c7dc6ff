/*
 * Creates and upgrades the SQLite schema for two ORMLite tables: direct downloads and Play
 * downloads. On a fresh install, onCreate builds both tables from the annotated model classes.
 * Those classes already carry every current column, so a fresh install needs no migration. When
 * the stored version is older than DATABASE_VERSION, onUpgrade runs ALTER TABLE steps in order,
 * from the stored version up to 7. The helper instance is obtained and released through
 * OpenHelperManager by ORMliteDatabaseManager.
 */
package com.ironsource.appmanager.offers.database.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.offers.database.models.PlayDownloadDBItem;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class ORMliteDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * The on-disk file name; changing it would make the app open a new, empty database instead of
     * the existing one.
     */
    private static final String DATABASE_NAME = "appCloudDB.db";

    /**
     * database changed from 1.0 to 2.0.
     * - added the col referrer
     */
    static final int DATABASE_VERSION_1_0 = 1;
    /**
     * database changed from 2.0 to 3.0.
     * - added the fields download_enqueue_id, delivery_url, primary_signature and secondary_signature
     */
    static final int DATABASE_VERSION_2_0 = 2;
    /**
     * database changed from 3.0 to 4.0.
     * - added the field properties
     */
    static final int DATABASE_VERSION_3_0 = 3;
    /**
     * database changed from 4.0 to 5.0.
     * - added the field retry counter
     */
    static final int DATABASE_VERSION_4_0 = 4;
    /**
     * database changed from 5.0 to 6.0.
     * - added the fields tracking_url
     */
    static final int DATABASE_VERSION_5_0 = 5;

    /**
     * database changed from 6.0 to 7.0.
     * - added the field cd bundle
     */
    static final int DATABASE_VERSION_6_0 = 6;

    /**
     * Version 7 has no change note of its own; it is the current schema described by the model
     * annotations.
     */
    static final int DATABASE_VERSION_7_0 = 7;

    /**
     * Passed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade with the stored
     * old version, so every new schema change needs its own case in the onUpgrade switch before
     * the final break.
     */
    static final int DATABASE_VERSION = DATABASE_VERSION_7_0;

    public ORMliteDatabaseHelper(Context context) {
        // The null argument selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // createTable derives the columns from the @DatabaseField annotations, so a new
            // install gets the full version 7 schema directly.
            TableUtils.createTable(connectionSource, DirectDownloadDBItem.class);
            TableUtils.createTable(connectionSource, PlayDownloadDBItem.class);
            Logger.debug("DirectDownload table created");
            Logger.debug("PlayDownload table created");
        } catch (SQLException e) {
            // onCreate cannot throw a checked SQLException, so it is wrapped; the failure then
            // aborts opening the database.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Dao<DirectDownloadDBItem, Long> directDownloadDao;
        Dao<PlayDownloadDBItem, String> playDownloadDao;
        try {
            // The DAOs are used here only as a way to run raw SQL against each table.
            directDownloadDao = DaoManager.createDao(connectionSource, DirectDownloadDBItem.class);
            playDownloadDao = DaoManager.createDao(connectionSource, PlayDownloadDBItem.class);

            // cases fall through so every migration step from the old version on is applied
            switch (oldVersion) {
                // Trace for oldVersion 4: execution enters at case 4 and adds retry_counter, falls
                // into case 5 for tracking_url, then case 6 for both cd bundle columns, and stops
                // at break. An oldVersion of 7 or higher matches no case, so nothing runs.
                case DATABASE_VERSION_1_0:
                    // The table name is quoted in backticks; the column name is inserted unquoted.
                    directDownloadDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN %s TEXT;", DirectDownloadDBItem.TABLE_NAME, DirectDownloadDBItem.COLUMN_NAME_REFERRER));
                case DATABASE_VERSION_2_0:
                    directDownloadDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN %s INTEGER;", DirectDownloadDBItem.TABLE_NAME, DirectDownloadDBItem.COLUMN_NAME_DOWNLOAD_ENQUEUE_ID));
                    directDownloadDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN %s TEXT;", DirectDownloadDBItem.TABLE_NAME, DirectDownloadDBItem.COLUMN_DELIVERY_URL));
                    directDownloadDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN %s TEXT;", DirectDownloadDBItem.TABLE_NAME, DirectDownloadDBItem.COLUMN_NAME_PRIMARY_SIGNATURE));
                    directDownloadDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN %s TEXT;", DirectDownloadDBItem.TABLE_NAME, DirectDownloadDBItem.COLUMN_NAME_SECONDARY_SIGNATURE));
                case DATABASE_VERSION_3_0:
                    directDownloadDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN %s TEXT;", DirectDownloadDBItem.TABLE_NAME, DirectDownloadDBItem.COLUMN_PROPERTIES));
                case DATABASE_VERSION_4_0:
                    directDownloadDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN %s INTEGER;", DirectDownloadDBItem.TABLE_NAME, DirectDownloadDBItem.COLUMN_NAME_RETRY_COUNTER));
                case DATABASE_VERSION_5_0:
                    directDownloadDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN %s TEXT;", DirectDownloadDBItem.TABLE_NAME, DirectDownloadDBItem.COLUMN_NAME_TRACKING_URL));
                case DATABASE_VERSION_6_0:
                    // The declared type matches the DataType.SERIALIZABLE field in the model. This
                    // step is the only one that changes the PlayDownload table.
                    directDownloadDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN %s SERIALIZABLE;", DirectDownloadDBItem.TABLE_NAME, DirectDownloadDBItem.COLUMN_NAME_CD_BUNDLE));
                    playDownloadDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN %s SERIALIZABLE;", PlayDownloadDBItem.TABLE_NAME, PlayDownloadDBItem.COLUMN_NAME_CD_BUNDLE));
                    // Ends the fall-through chain after the newest migration step.
                    break;
            }

        } catch (SQLException e) {
            // A failing step is logged and rethrown, so opening the database aborts and the
            // stored version is not bumped past the missing columns.
            Logger.logException(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        // Logs the call before the framework closes the helper's connections.
        Logger.logCall();
        super.close();
    }
}
