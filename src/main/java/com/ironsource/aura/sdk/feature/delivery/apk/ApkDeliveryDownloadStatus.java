/*
 * Holds one snapshot of a DownloadManager entry (status code, total and downloaded byte counts,
 * reason code and local path) and turns its status code into a readable label.
 */
package com.ironsource.aura.sdk.feature.delivery.apk;

import android.app.DownloadManager;

public class ApkDeliveryDownloadStatus {
    /**
     * Fields are package-private and final, so same-package code such as the download query reads
     * them directly after construction.
     */
    final int status;
    final long totalSize;
    final long bytesSoFar;
    final int reason;
    final String localPath;
    /**
     * Sits outside DownloadManager's own status values, which the switch below relies on, since
     * duplicate case labels would not compile.
     */
    public static final int STATUS_CANCELLED = 1000;

    public ApkDeliveryDownloadStatus(int status, long totalSize, long bytesSoFar, int reason, String localPath) {
        this.status = status;
        this.totalSize = totalSize;
        this.bytesSoFar = bytesSoFar;
        this.reason = reason;
        this.localPath = localPath;
    }

    public String getStatusString() {
        String statusString;
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                statusString = "FAILED";
                break;
            case DownloadManager.STATUS_PAUSED:
                statusString = "PAUSED";
                break;
            case DownloadManager.STATUS_PENDING:
                statusString = "PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                statusString = "RUNNING";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusString = "SUCCESSFUL";
                break;
            case ApkDeliveryDownloadStatus.STATUS_CANCELLED:
                statusString = "CANCELLED";
                break;
            // Any other code, for example 3, is labelled UNKNOWN rather than causing an error.
            default:
                statusString = "UNKNOWN";
                break;
        }

        return statusString;
    }
}
