/*
 * ORMLite row for an offer delivered through Play. It is keyed by package name, so the table holds
 * at most one row per package. The status is stored as an EPlayDownloadStatus int id, and custom
 * dimensions as a serialized SparseMap. last_modified is ORMLite's version field. Unlike
 * DirectDownloadDBItem, this class is not Serializable and has no properties column.
 */
package com.ironsource.appmanager.offers.database.models;

import android.util.SparseArray;

import com.ironsource.appmanager.offers.database.dao.contract.Entity;
import com.ironsource.apeapi.model.SparseMap;
import com.ironsource.appmanager.offers.database.enums.EPlayDownloadStatus;
import com.ironsource.appmanager.offers.database.models.interfaces.IOffer;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = PlayDownloadDBItem.TABLE_NAME)
public class PlayDownloadDBItem implements Entity, IOffer {

    /**
     * Also used by ORMliteDatabaseHelper when adding the cd bundle column during upgrade.
     */
    public static final String TABLE_NAME = "PlayDownload";

    public static final String COLUMN_NAME_FEATURE_NAME = "feature_name";
    public static final String COLUMN_NAME_CATALOG = "catalog";
    public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
    public static final String COLUMN_NAME_APP_NAME = "app_name";
    public static final String COLUMN_NAME_CLICK_TIME = "click_time";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_PRESELECTED = "preselected";
    public static final String COLUMN_NAME_LAST_MODIFIED = "last_modified";
    public static final String COLUMN_NAME_TRACKING_URL = "tracking_url";
    public static final String COLUMN_NAME_CD_BUNDLE = "custom_dimension_bundle";

    /**
     * The package name is the primary key. Saving a second offer for the same package targets the
     * existing row rather than adding one.
     */
    @DatabaseField(columnName = COLUMN_NAME_PACKAGE_NAME, id = true)
    private String mPackageName;
    @DatabaseField(columnName = COLUMN_NAME_APP_NAME)
    private String mAppName;
    @DatabaseField(columnName = COLUMN_NAME_CATALOG)
    private String mCatalog;
    /**
     * The constructor leaves this at 0; only setClickTime sets it.
     */
    @DatabaseField(columnName = COLUMN_NAME_CLICK_TIME)
    private long mClickTime;
    /**
     * Holds the EPlayDownloadStatus id; getDownloadStatus converts it back with fromId.
     */
    @DatabaseField(columnName = COLUMN_NAME_STATUS)
    private int mDownloadStatus;
    @DatabaseField(columnName = COLUMN_NAME_PRESELECTED)
    private boolean mPreselected;
    @DatabaseField(columnName = COLUMN_NAME_FEATURE_NAME)
    private String mFeatureName;
    @DatabaseField(columnName = COLUMN_NAME_TRACKING_URL)
    private String mTrackingURL;
    /**
     * Java-serialized bytes; null in rows stored before the column existed.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = COLUMN_NAME_CD_BUNDLE)
    private SparseMap<String> mCustomDimensionsBundle;
    /**
     * With version = true, ORMLite checks this date on update and replaces it, so an update from a
     * stale copy matches no row.
     */
    @DatabaseField(dataType = DataType.DATE_LONG, version = true, columnName = COLUMN_NAME_LAST_MODIFIED)
    private Date mLastModified;

    public PlayDownloadDBItem() {
    }

    public PlayDownloadDBItem(String catalog, String packageName, String featureName, String trackingURL, boolean isPreselected, String appName,
                              EPlayDownloadStatus downloadStatus, SparseMap<String> customDimensionBundle) {
        this.mCatalog = catalog;
        this.mPackageName = packageName;
        this.mFeatureName = featureName;
        this.mTrackingURL = trackingURL;
        this.mPreselected = isPreselected;
        this.mAppName = appName;
        // downloadStatus must be non-null.
        this.mDownloadStatus = downloadStatus.getId();
        // A null bundle becomes an empty map, so new rows never store null.
        this.mCustomDimensionsBundle = (customDimensionBundle == null) ? new SparseMap<String>() : customDimensionBundle;
    }

    //
    // region getters
    //
    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public String getCatalog() {
        return mCatalog;
    }

    @Override
    public boolean isPreselected() {
        return mPreselected;
    }

    public long getClickTime() {
        return mClickTime;
    }

    public String getAppName() {
        return mAppName;
    }

    public EPlayDownloadStatus getDownloadStatus() {
        return EPlayDownloadStatus.fromId(mDownloadStatus);
    }

    public String getFeatureName() {
        return mFeatureName;
    }

    public String getTrackingURL() {
        return mTrackingURL;
    }

    public Date getLastModified() {
        return mLastModified;
    }

    public SparseArray<String> getCustomDimensionsBundle() {
        // Rows read with a null bundle column get an empty map on first access.
        if (mCustomDimensionsBundle == null) {
            mCustomDimensionsBundle = new SparseMap<>();
        }
        return mCustomDimensionsBundle;
    }

    //
    // endregion getters
    //

    //
    // region setters
    //
    public void setDownloadStatus(EPlayDownloadStatus downloadStatus) {
        // Requires a non-null status; the change persists only when the row is saved.
        this.mDownloadStatus = downloadStatus.getId();
    }

    public void setClickTime(long clickTime) {
        this.mClickTime = clickTime;
    }

    //
    // endregion setters
    //

}
