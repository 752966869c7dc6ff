/*
 * Column names and accessors shared by ApkDeliveryDBItem and PlayDownloadDBItem. Because both
 * tables use these names, QueryHelper's generic status and package-name queries work on either
 * table.
 */
package com.ironsource.aura.sdk.feature.delivery.database;

import com.ironsource.aura.sdk.feature.delivery.DeliveryStatus;

public interface IDeliveryDbTable {
    String COLUMN_NAME_PACKAGE_NAME = "package_name";
    String COLUMN_NAME_CATALOG = "catalog";
    String COLUMN_NAME_STATUS = "download_status";
    String COLUMN_NAME_STATUS_LAST_MODIFIED = "download_status_last_modified";
    String COLUMN_NAME_PRESELECTED = "preselected";

    String getPackageName();

    String getCatalog();

    DeliveryStatus getStatus();

    long getStatusLastModified();

    boolean isPreselected();
}
