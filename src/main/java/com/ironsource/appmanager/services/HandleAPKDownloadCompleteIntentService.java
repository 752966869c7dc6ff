/*
 * Handles the completion of one DownloadManager download of an APK offer, identified by the
 * enqueue id that start passes in. onHandleIntent loads the matching DirectDownloadDBItem and
 * ignores it unless it is still DOWNLOAD_IN_PROGRESS. It then calls isDownloadSuccessful, which
 * queries DownloadManager, reports analytics and writes any new status back through the
 * downloadRepository field. A successful download with a resolved file path is handed to
 * InstallAndDeleteAPKsService, and every other outcome is handed to
 * APKOfferQueueManagerIntentService.requestDownloadCheck.
 */
package com.ironsource.appmanager.services;

import static com.ironsource.appmanager.logging.Logger.debug;
import static com.ironsource.appmanager.logging.Logger.error;
import static com.ironsource.appmanager.logging.Logger.logCall;
import static com.ironsource.appmanager.logging.Logger.logException;
import static com.ironsource.appmanager.logging.Logger.warning;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.appmanager.oobe.OobeSettings.ConfigKeys;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.offers.APKOfferQueueManagerIntentService;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.DirectDownloadRepository;

/**
 * Service called on {@link android.app.DownloadManager#ACTION_DOWNLOAD_COMPLETE} broadcasts. It
 * checks the status of the download and schedules the installation, or updates the download status
 * in the database.
 */
public class HandleAPKDownloadCompleteIntentService extends IntentService {

    /**
     * Intent extra key for the DownloadManager enqueue id; start writes it and onHandleIntent
     * reads it.
     */
    private static final String EXTRA_ENQUEUE_ID = "com.ironsource.appmanager.EXTRA_ENQUEUE_ID";

    /**
     * Assigned at the start of each onHandleIntent before isDownloadSuccessful runs, because
     * isDownloadSuccessful uses it to store the status change.
     */
    private DirectDownloadRepository downloadRepository;

    public HandleAPKDownloadCompleteIntentService() {
        super(HandleAPKDownloadCompleteIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // -1 is the default when the extra is absent and is the "no id" marker checked on the next
        // line.
        long downloadEnqueueId = intent.getLongExtra(EXTRA_ENQUEUE_ID, -1);

        if (downloadEnqueueId == -1) {
            error("Could not find enqueue Id");
            return;
        }

        // Must be assigned before isDownloadSuccessful calls downloadRepository.update. If no item
        // matches the enqueue id, the lookup gives null and the broadcast is skipped below.
        downloadRepository = DirectDownloadManager.getsInstance().getDirectDownloadRepository();
        // make sure the download wasn't reported earlier
        DirectDownloadDBItem dbItem = downloadRepository.getDirectDownloadDBItemByDownloadEnqueueId(downloadEnqueueId);
        if (dbItem == null) {
            debug("could not find apkDownloadDBItem in Database. do nothing");
            return;
        }

        EDirectDownloadStatus currentStatus = dbItem.getDownloadStatus();
        // Only an in-progress item is processed. Once isDownloadSuccessful stores
        // DOWNLOAD_COMPLETE, PENDING_DOWNLOAD or FAILED, a repeated broadcast for the same id
        // stops here and is only logged. An unexpected DownloadManager status leaves the item in
        // progress, so a later broadcast is handled again.
        if (currentStatus != EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS) {
            // do not handle the same download again if it was already handled previously
            String msg = "Ignoring duplicate DOWNLOAD_COMPLETE broadcast for " + dbItem.getPackageName() +
                    " (Got unexpected download status: " + currentStatus + ")";
            logException(new IllegalStateException(msg));
            return;
        }

        boolean installApkTriggered = false;
        if (isDownloadSuccessful(dbItem)) {
            debug("Download id: " + downloadEnqueueId + "downloaded");
            // we want to show the installation prompt only after we know the download was successful
            String downloadedFilePath = DirectDownloadManager.getsInstance().getDownloadedDirectPathBlocking(downloadEnqueueId);
            if (!TextUtils.isEmpty(downloadedFilePath)) {
                debug("downloadedFilePath:" + downloadedFilePath);
                // From here the install service owns the offer, so requestDownloadCheck is not
                // called for it here.
                InstallAndDeleteAPKsService.enqueue(this, downloadedFilePath, dbItem);
                installApkTriggered = true;
            } else {
                error("item does not have a valid path");
            }
        } else {
            error("Download id: " + downloadEnqueueId + " failed to download");
        }
        debug("installApkTriggered = " + installApkTriggered);
        // Reached on a failed or unexpected download and on a missing path. By this point
        // isDownloadSuccessful has already stored any new status, so the queue manager sees, for
        // example, PENDING_DOWNLOAD for a retry or FAILED for a final failure.
        if (!installApkTriggered) {
            error("finish handling current offer without proceeding to installation");
            APKOfferQueueManagerIntentService.requestDownloadCheck(dbItem);
        }
    }

    /**
     * Checks the download status according to the Download Manager and updates the item in the
     * database with a better status (such as {@link EDirectDownloadStatus#FAILED} or
     * {@link EDirectDownloadStatus#DOWNLOAD_COMPLETE}) in case the download failed or succeeded.
     * @return Whether the download is successful
     */
    private boolean isDownloadSuccessful(DirectDownloadDBItem dbItem) {
        logCall();
        boolean result = false;

        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById((dbItem.getRequestDownloadEnqueueId()));
        // The query is filtered by the enqueue id stored on the item. A null cursor or an empty
        // result leaves result false and writes no status.
        Cursor cursor = downloadManager.query(query);
        if (cursor != null) {

            EDirectDownloadStatus newStatus = null;

            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);

                // The item's custom dimensions bundle is filled in below under keys 10, 11 and 15
                // before it is passed to analytics.
                SparseArray<String> customDimensions = dbItem.getCustomDimensionsBundle();

                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    result = true;
                    newStatus = EDirectDownloadStatus.DOWNLOAD_COMPLETE;
                    AnalyticsTracker.getInstance().reportConversion("download - success", dbItem.getPackageName(), dbItem.getFeatureName(),
                            "apk", dbItem.getCatalog(), dbItem.isPreselected(), customDimensions);
                } else if (DownloadManager.STATUS_FAILED == status) {
                    result = false;
                    int reasonColumnIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    // If the reason column is missing, reason is -1. That value matches none of
                    // the retryable reasons in shouldRetryDownload, so such a failure is never
                    // retried.
                    int reason = (-1 == reasonColumnIdx) ? -1 : cursor.getInt(reasonColumnIdx);

                    String failureReason = "failure reason code: " + reason;

                    int retryNumber = dbItem.getRetryCounter();
                    customDimensions.put(10, "retry number: " + retryNumber);

                    AnalyticsTracker.ErrorInfo errorInfo = new AnalyticsTracker.ErrorInfo("failed download", failureReason, "flow offers");
                    errorInfo.addExtras(customDimensions);
                    AnalyticsTracker.getInstance().reportError(errorInfo);

                    // The reason text and delivery URL are put under keys 15 and 11 for the fail
                    // conversion reported next.
                    customDimensions.put(15, failureReason);
                    customDimensions.put(11, dbItem.getDeliveryUrl());

                    AnalyticsTracker.getInstance().reportConversion("download - fail", dbItem.getPackageName(), dbItem.getFeatureName(),
                            "apk", dbItem.getCatalog(), dbItem.isPreselected(), customDimensions);

                    // Example: with a configured maximum of 3 and a stored counter of 2, reason
                    // ERROR_HTTP_DATA_ERROR gives 2 < 3, so the item goes back to PENDING_DOWNLOAD
                    // with counter 3. The next such failure gives 3 < 3, which is false, so the
                    // item becomes FAILED.
                    if (shouldRetryDownload(retryNumber, reason)) {
                        newStatus = EDirectDownloadStatus.PENDING_DOWNLOAD;
                        dbItem.incrementRetryCounter();
                        warning("Retrying failed download of " + dbItem.getPackageName() +
                                " (reason code=" + reason + ") - attempt " + dbItem.getRetryCounter());
                    } else {
                        error("Not retrying failed download of " + dbItem.getPackageName() +
                                " (reason code=" + reason + ") - attempt " + dbItem.getRetryCounter());
                        newStatus = EDirectDownloadStatus.FAILED;
                    }
                } else {
                    // Covers statuses that are neither successful nor failed, such as pending,
                    // running or paused. newStatus stays null, so the stored status is not
                    // changed.
                    String unexpectedStatus = "got unexpected status: " + status;
                    AnalyticsTracker.getInstance().reportError(new AnalyticsTracker.ErrorInfo("failed download", unexpectedStatus, "flow offers"));
                    customDimensions.put(15, unexpectedStatus);
                    customDimensions.put(11, dbItem.getDeliveryUrl());
                    AnalyticsTracker.getInstance().reportConversion("download - fail", dbItem.getPackageName(), dbItem.getFeatureName(),
                            "apk", dbItem.getCatalog(), dbItem.isPreselected(), customDimensions);
                }
            }

            // The cursor is closed before the database write, whatever status was read.
            cursor.close();

            // Only a successful or failed download writes to the database. The update goes through
            // the repository field set in onHandleIntent.
            if (newStatus != null) {
                dbItem.setDownloadStatus(newStatus);
                downloadRepository.update(dbItem);
            }
        }
        return result;
    }

    /**
     * Decides whether a failed download goes back to PENDING_DOWNLOAD. retryCount is the stored
     * counter before it is incremented, and the limit is read from the feeds configuration under
     * APK_OFFER_MAX_DOWNLOAD_FAILED_RETRIES.
     */
    private boolean shouldRetryDownload(int retryCount, int failureReason) {
        int maxDownloadRetries = APEAPIManager.INSTANCE.getFeeds().get(ConfigKeys.APK_OFFER_MAX_DOWNLOAD_FAILED_RETRIES);
        // Retry only if we haven't exceeded the maximum number of retries, and
        // the download failed due to one of the listed reasons.
        return  retryCount < maxDownloadRetries &&
                (failureReason == DownloadManager.ERROR_UNKNOWN ||
                failureReason == DownloadManager.ERROR_CANNOT_RESUME ||
                failureReason == DownloadManager.ERROR_HTTP_DATA_ERROR ||
                failureReason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE);
    }

    /**
     * The id must be a DownloadManager enqueue id stored on a DirectDownloadDBItem. Otherwise the
     * lookup in onHandleIntent finds nothing and the intent is dropped.
     */
    public static void start(Context context, long downloadEnqueueId) {
        Intent intent = new Intent(context, HandleAPKDownloadCompleteIntentService.class);
        intent.putExtra(EXTRA_ENQUEUE_ID, downloadEnqueueId);
        context.startService(intent);
    }
}
