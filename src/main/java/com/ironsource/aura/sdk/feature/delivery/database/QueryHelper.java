package com.ironsource.aura.sdk.feature.delivery.database;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.ironsource.aura.sdk.feature.delivery.ApkDeliveryStatus;
import com.ironsource.aura.sdk.feature.delivery.DeliveryStatus;
import com.ironsource.aura.sdk.log.ALog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Database query helper.
 */
public class QueryHelper {

    /**
     * Comparator is used to sort the queued items in such way that the first element in the list
     * has the highest priority to be executed, following the rules described below:
     * 1) Items with lower retries number has higher priority
     * 2) Items with the same retries number are sorted by catalog (monetized goes first)
     * 3) Items of the same catalog with the same retries number are sorted by app size (smaller app has higher priority)
     */
    private static final Comparator<ApkDeliveryDBItem> queueComparator = new Comparator<ApkDeliveryDBItem>() {
        // A negative result puts lItem earlier in the queue.
        @Override
        public int compare(ApkDeliveryDBItem lItem, ApkDeliveryDBItem rItem) {
            if (lItem.getRetryCounter() == rItem.getRetryCounter()) {
                // if equal retries, sort by catalog (monetized goes first)
                if (lItem.isMonetized() == rItem.isMonetized()) {
                    // if equal catalog, sort by size (smaller app has higher priority)
                    return Long.compare(lItem.getSize(), rItem.getSize());
                } else {
                    // Only one side is monetized here, and that side goes first.
                    return lItem.isMonetized() ? -1 : 1;
                }
            }
            // sort by retries (smaller goes first)
            return lItem.getRetryCounter() - rItem.getRetryCounter();
        }
    };

    /**
     * Return the first ApkDeliveryDbItem sorted by {@link #queueComparator}, null if non exists.
     *
     * @return first item in queue, null if queue is empty.
     */
    public static ApkDeliveryDBItem dequeueApkDeliveryItem() {
        // Nothing is removed or updated here; the head item keeps its QUEUED status in the table.
        List<ApkDeliveryDBItem> apkQueue = getApkDeliveryQueue();
        if (!apkQueue.isEmpty()) {
            return apkQueue.get(0);
        }
        return null;
    }

    /**
     * Return a sorted list with all the queued ApkDeliveryDBItems in the DB
     *
     * @return a list with the Queued ApkDeliveryItems
     */
    public static List<ApkDeliveryDBItem> getApkDeliveryQueue() {
        List<ApkDeliveryDBItem> queuedItems;
        try {
            // Only QUEUED rows are read. Any exception from the query or the sort yields an empty
            // list, so callers see a failure the same as an empty queue.
            queuedItems = new Select().from(ApkDeliveryDBItem.class)
                    .where("download_status = ?", ApkDeliveryStatus.QUEUED.getId())
                    .execute();
            Collections.sort(queuedItems, queueComparator);
        } catch (Exception e) {
            ALog.INSTANCE.e("Failed to query database: " + e.toString());
            queuedItems = new ArrayList<>();
        }
        return queuedItems;
    }

    /**
     * Works for either table because both store the status under "download_status". The oldest
     * status change comes first.
     */
    public static <T extends Model> List<T> getItemsByDownloadStatus(Class<T> tClass, DeliveryStatus status) {
        List<T> itemList;
        try {
            itemList = new Select().from(tClass)
                    .where("download_status = ?", status.getId())
                    .orderBy("download_status_last_modified ASC")
                    .execute();
        } catch (Exception e) {
            ALog.INSTANCE.e("Failed to query database: " + e.toString());
            itemList = new ArrayList<>();
        }

        return itemList;
    }

    /**
     * Find the ApkDeliveryDBItem with the given download manager requestId
     *
     * @param requestId the given download manager requestId
     * @return the ApkDeliveryDbItem with the given download manager requestId, or null if no such item was found
     */
    public static ApkDeliveryDBItem getApkDeliveryItemByDownloadManagerRequestId(long requestId) {

        ApkDeliveryDBItem apkDeliveryItem = null;
        try {
            // If several rows match, only the first is returned. Request id 0 matches rows never
            // given to the download manager.
            apkDeliveryItem = new Select().from(ApkDeliveryDBItem.class)
                    .where("download_manager_item_id = ?", requestId)
                    .executeSingle();
        } catch (Exception e) {
            ALog.INSTANCE.e("Failed to query database: " + e.toString());
        }
        return apkDeliveryItem;
    }

    /**
     * Find the item of the provided table by its package name
     *
     * @param tClass      database table class
     * @param packageName item package name
     * @param <T>         database table class
     * @return item by package name, null if no such item exists
     */
    public static <T extends Model> T getItemByPackageName(Class<T> tClass, String packageName) {
        T resultItem = null;
        try {
            // package_name is unique in both tables, so at most one row can match.
            resultItem = new Select().from(tClass).where("package_name = ?", packageName).executeSingle();
        } catch (Exception e) {
            ALog.INSTANCE.e("Failed to query database: " + e.toString());
        }
        return resultItem;
    }

    /**
     * Return item that currently in progress of APK delivery
     *
     * @return ApkDeliveryDbItem that is in download manager, verification or installation, if non exists - return null
     */
    public static ApkDeliveryDBItem getApkDeliveryInProgress() {
        ApkDeliveryDBItem deliveryItemInProgress = null;
        try {
            String whereClause = "";
            // The where clause below binds exactly three arguments, so this array and that
            // argument list must keep the same length.
            int[] statuses = new int[]{ApkDeliveryStatus.IN_DOWNLOAD_MANAGER.getId(),
                    ApkDeliveryStatus.VERIFICATION_IN_PROGRESS.getId(),
                    ApkDeliveryStatus.INSTALL_IN_PROGRESS.getId()};
            // Build where clause according to number of statuses
            StringBuilder statusWhereBuilder = new StringBuilder();
            for(int i=0 ; i<statuses.length ; i++) {
                statusWhereBuilder.append("download_status = ? OR ");
            }
            // Strips the trailing " OR " (4 characters), giving "download_status = ? OR
            // download_status = ? OR download_status = ?".
            whereClause = statusWhereBuilder.substring(0, statusWhereBuilder.length() - 4);
            // With several items in progress, the one whose status changed longest ago is
            // returned.
            deliveryItemInProgress = new Select().from(ApkDeliveryDBItem.class)
                    .where(whereClause, statuses[0], statuses[1], statuses[2])
                    .orderBy("download_status_last_modified ASC")
                    .executeSingle();
        } catch (Exception e) {
            ALog.INSTANCE.e("Failed to query database: " + e.toString());
        }
        return deliveryItemInProgress;
    }
}
