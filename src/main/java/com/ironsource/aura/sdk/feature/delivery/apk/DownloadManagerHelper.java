/*
 * Wraps the system DownloadManager for APK deliveries: it enqueues a download request and records
 * the returned ID on the delivery item, removes a request by that stored ID, and reads back a
 * download's progress as an ApkDeliveryDownloadStatus. The stored request ID links these calls, so
 * removal and status queries find the download only after startDownload has saved it.
 */
package com.ironsource.aura.sdk.feature.delivery.apk;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.ironsource.aura.sdk.feature.delivery.ApkDeliveryStatus;
import com.ironsource.aura.sdk.feature.delivery.database.ApkDeliveryDBItem;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.utils.Utils;

class DownloadManagerHelper {
    /**
     * Removes the item's download request from the DownloadManager queue.
     * @param context       The application context.
     * @param item     {@link ApkDeliveryDBItem} to cancel download for.
     */
    static void removeFromDownloadManager(Context context, ApkDeliveryDBItem item) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Remove download request from download manager.
        int result = manager.remove(item.getRequestDownloadEnqueueId());
        // remove returns how many downloads were removed; a zero result only skips the log line
        // and nothing else reacts to it.
        if (result > 0) {
            ALog.INSTANCE.d(item.getPackageName() + " was removed from the DownloadManager queue (id: " +
                    item.getRequestDownloadEnqueueId() + ")");
        }
    }

    static long startDownload(Context context, DownloadManager.Request request, ApkDeliveryDBItem item) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = downloadManager.enqueue(request);
        ALog.INSTANCE.d("Requested DownloadManager to start downloading " + item.getPackageName() + "(RequestId = " +
                downloadId + ")");
        // Status and request ID are saved together on the item, so a later status query or removal
        // can find this download by its ID.
        item.setStatus(ApkDeliveryStatus.IN_DOWNLOAD_MANAGER);
        item.setDownloadManagerRequestId(downloadId);
        item.save();
        return downloadId;
    }

    /**
     * Queries the DownloadManager for the state of a download.
     * A missing entry is reported as cancelled.
     */
    static ApkDeliveryDownloadStatus queryDownloadStatus(Context context, long downloadId) {
        Cursor cursor = null;
        DownloadManager.Query q = new DownloadManager.Query();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        q.setFilterById(downloadId);
        try {
            cursor = downloadManager.query(q);
            // A null cursor yields null rather than a status, so callers must handle a missing
            // result.
            if (cursor == null) {
                return null;
            } else if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long sizeSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                String localPath = getLocalPath(cursor);
                return new ApkDeliveryDownloadStatus(status, totalSize, sizeSoFar, reason, localPath);
            } else {
                ALog.INSTANCE.d("Failed to get download entry for delivery - assuming download cancelled");
                return new ApkDeliveryDownloadStatus(ApkDeliveryDownloadStatus.STATUS_CANCELLED, 0, 0, 0, null);
            }
        } finally {
            // Runs on every return path, including the early null and cancelled returns.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String getLocalPath(Cursor cursor) {
        // From API 24 on, the path is read from the local_uri column; below that, it is read from
        // local_filename.
        final String columnName = Utils.isAtLeastAPIVersion(Build.VERSION_CODES.N) ? "local_uri" : "local_filename";
        String localPath = cursor.getString(cursor.getColumnIndex(columnName));
        if (localPath == null) {
            localPath = null;
        } else if (Utils.isAtLeastAPIVersion(Build.VERSION_CODES.N)) {
            // As of API 24 local_uri is actually uri, not filename.
            localPath = Uri.parse(localPath).getPath();
        }
        return localPath;
    }

}
