/*
 * Stores one Google Play delivery per package as a row in the PlayDownload table, with a status
 * id, the time it was last changed, and a click time. setStatus stores the id and the current time
 * together. getStatus converts the id back through GooglePlayDeliveryStatus.
 */
package com.ironsource.aura.sdk.feature.delivery.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.ironsource.aura.sdk.feature.delivery.GooglePlayDeliveryStatus;

@Table(name = PlayDownloadDBItem.TABLE_NAME)
public class PlayDownloadDBItem extends Model implements IDeliveryDbTable {
    public static final String TABLE_NAME = "PlayDownload";

    public static final String COLUMN_NAME_CLICK_TIME = "click_time";

    /**
     * As in ApkDeliveryDBItem, saving a second new row with an existing package name is ignored by
     * the unique constraint.
     */
    @Column(name = IDeliveryDbTable.COLUMN_NAME_PACKAGE_NAME, index = true, unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    private String packageName;

    @Column(name = IDeliveryDbTable.COLUMN_NAME_CATALOG)
    private String catalog;

    @Column(name = IDeliveryDbTable.COLUMN_NAME_STATUS)
    private int status;

    @Column(name = IDeliveryDbTable.COLUMN_NAME_STATUS_LAST_MODIFIED)
    private long statusLastModified;

    @Column(name = IDeliveryDbTable.COLUMN_NAME_PRESELECTED)
    private boolean preselected;

    @Column(name = COLUMN_NAME_CLICK_TIME)
    private long clickTime;

    public PlayDownloadDBItem() {
        super();
    }

    /**
     * statusLastModified and clickTime stay 0 here. A row sorts first in getItemsByDownloadStatus
     * until setStatus sets the time.
     */
    public PlayDownloadDBItem(String packageName, String catalog, boolean preselected, GooglePlayDeliveryStatus status) {
        super();
        this.packageName = packageName;
        this.catalog = catalog;
        this.preselected = preselected;
        this.status = status.getId();
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getCatalog() {
        return catalog;
    }

    @Override
    public boolean isPreselected() {
        return preselected;
    }

    public long getClickTime() {
        return clickTime;
    }

    @Override
    public GooglePlayDeliveryStatus getStatus() {
        return GooglePlayDeliveryStatus.fromId(status);
    }

    @Override
    public long getStatusLastModified() {
        return statusLastModified;
    }

    public void setStatus(GooglePlayDeliveryStatus status) {
        this.status = status.getId();
        statusLastModified = System.currentTimeMillis();
    }

    /**
     * Only this call sets the click time; the object's value changes, and the row changes once it
     * is saved.
     */
    public void setClickTime(long clickTime) {
        this.clickTime = clickTime;
    }
}
