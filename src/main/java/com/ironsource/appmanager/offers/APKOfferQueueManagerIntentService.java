/*
 * Runs a download queue for APK offers that starts one offer at a time, on the IntentService
 * worker thread, which handles intents in order. Callers use the three static starters to send
 * command 1 (queue an offer), 2 (end the named offer and move on) or 3 (audit the running offer).
 * Queued offers are rows in the DirectDownloadManager repository with status PENDING_DOWNLOAD. A
 * single Prefs long holds the id of the offer now executing, and -1 means the slot is free. The
 * paths here that end an offer clear that slot and then call executeNextIfAvailable, which claims
 * the slot for the next pending row and hands it to the system DownloadManager.
 */
package com.ironsource.appmanager.offers;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.internal.util.CommonUtils;
import com.ironsource.apeapi.internal.util.PackageUtils;
import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.utils.AppUtils;
import com.ironsource.appmanager.utils.Prefs;

import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

public class APKOfferQueueManagerIntentService extends IntentService {

    public APKOfferQueueManagerIntentService() {
        // The simple class name is passed to IntentService, which uses it to name its worker
        // thread.
        super(APKOfferQueueManagerIntentService.class.getSimpleName());
    }

    /**
     * Sends command 2 with the item attached as a Serializable extra, which handleDownloadCheck
     * reads back under the same extra name.
     */
    public static void requestDownloadCheck(DirectDownloadDBItem directDownloadDBItem) {
        final Intent callBackIntent = new Intent(MainApplication.getContext(), APKOfferQueueManagerIntentService.class);
        callBackIntent.putExtra("com.ironsource.appmanager.EXTRA_COMMAND", 2);
        callBackIntent.putExtra("com.ironsource.appmanager.EXTRA_DIRECT_DOWNLOAD_DB_ITEM", directDownloadDBItem);
        MainApplication.getContext().startService(callBackIntent);
    }

    /**
     * Queues an offer. Command 1 carries both the app details and the offer options, and
     * addApkDownloadToDb reads both without null checks, so both must be supplied.
     */
    public static void startAddDownload(App.AppDetails leanApp, OfferExtras offerExtras) {
        final Intent addDownloadIntent = new Intent(MainApplication.getContext(), APKOfferQueueManagerIntentService.class);
        addDownloadIntent.putExtra("com.ironsource.appmanager.EXTRA_COMMAND", 1);
        addDownloadIntent.putExtra("com.ironsource.appmanager.EXTRA_LEAN_APP_DATA", leanApp);
        addDownloadIntent.putExtra("com.ironsource.appmanager.EXTRA_OFFERS_EXECUTOR_OPTIONS", offerExtras);
        MainApplication.getContext().startService(addDownloadIntent);
    }

    /**
     * Command 3 carries no payload, because the service audits whatever id is held in the
     * current-offer slot.
     */
    public static void startQueueCheck() {
        final Intent checkAvailabilityIntent = new Intent(MainApplication.getContext(), APKOfferQueueManagerIntentService.class);
        checkAvailabilityIntent.putExtra("com.ironsource.appmanager.EXTRA_COMMAND", 3);
        MainApplication.getContext().startService(checkAvailabilityIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing command reads as -1. Like any value other than 1, 2 or 3, it falls through the
        // switch and the intent is ignored.
        final int command = intent.getIntExtra("com.ironsource.appmanager.EXTRA_COMMAND", -1);
        Logger.debug("command = " + command);
        switch (command) {
            case 1: // add download
                addApkDownloadToDb(intent);
                break;
            case 2: // check download
                handleDownloadCheck(intent);
                break;
            case 3: // check current offer
                checkCurrentOffer();
                break;
        }
    }

    private void addApkDownloadToDb(Intent intent) {
        // Both extras are dereferenced below, so every command 1 intent must carry them, as
        // startAddDownload does.
        final App.AppDetails leanApp = (App.AppDetails) intent.getSerializableExtra("com.ironsource.appmanager.EXTRA_LEAN_APP_DATA");
        final OfferExtras offerExtras = (OfferExtras) intent.getSerializableExtra("com.ironsource.appmanager.EXTRA_OFFERS_EXECUTOR_OPTIONS");

        Logger.debug("adding APKDownloadDBItem to DB");

        // The new row starts as PENDING_DOWNLOAD, the status getNextPendingItem selects. The
        // auto-install flag comes from the offer options, not from the app details.
        final DirectDownloadDBItem directDownloadDBItem = new DirectDownloadDBItem(
                leanApp.getSource(),
                leanApp.getClickUrl(),
                leanApp.getDeliveryUrl(),
                leanApp.getSubtitle(),
                leanApp.getProductId(),
                offerExtras.getFeatureName(),
                leanApp.getPreselect(),
                leanApp.getName(),
                offerExtras.getAutoInstall(),
                EDirectDownloadStatus.PENDING_DOWNLOAD,
                leanApp.getPrimarySignature(),
                leanApp.getSecondarySignature(),
                leanApp.getProperties(),
                leanApp.getExtras());

        final DirectDownloadManager directDownloadManager = DirectDownloadManager.getsInstance();
        // The row is persisted before the queue is pumped. If the slot is free, this row can then
        // be chosen as the next pending item.
        directDownloadManager.getDirectDownloadRepository().create(directDownloadDBItem);

        // If another offer holds the slot, the new row waits until a command 2, a command 3 audit
        // or a failure path frees the slot.
        executeNextIfAvailable();
    }

    /**
     * Ends the offer named by a command 2 intent. If the system download component is disabled,
     * the item is recorded as failed through markDownloadFailed. Otherwise the slot is freed, the
     * item is passed to removeDownload and the queue moves on.
     */
    private void handleDownloadCheck(Intent intent) {
        final DirectDownloadDBItem directDownloadDBItem = (DirectDownloadDBItem) intent.getSerializableExtra("com.ironsource.appmanager.EXTRA_DIRECT_DOWNLOAD_DB_ITEM");
        if (!AppUtils.isDownloadManagerEnabled(this)) {
            markDownloadFailed(directDownloadDBItem);
        } else {
            Logger.debug("marking as available for execution");

            // The slot is cleared whatever id it held, not only when it matches this item.
            clearCurrentOffer();
            final DirectDownloadManager directDownloadManager = DirectDownloadManager.getsInstance();
            directDownloadManager.removeDownload(directDownloadDBItem);
            Logger.debug("removed " + directDownloadDBItem.getTitle() + " from download manager");
            executeNextIfAvailable();
        }
    }

    /**
     * Audits the offer in the slot for cases where nothing reported back. The checks run in a
     * fixed order and stop at the first that finds a problem: missing row, package already
     * installed, failure reported by DownloadManager, then execution TTL expired. Any problem
     * frees the slot and starts the next pending offer.
     */
    private void checkCurrentOffer() {
        Logger.logCall();

        // The slot holds a repository row id. The value -1 means nothing is running, so there is
        // nothing to audit.
        final long currentExecutedOffer = Prefs.getInstance().getLong("com.ironsource.appmanager.KEY_CURRENT_EXECUTING_OFFER", -1L);
        if (currentExecutedOffer == -1) {
            Logger.debug("no current executing offer. do nothing");
            return;
        }

        Logger.debug("currentExecutedOffer:" + currentExecutedOffer);

        final DirectDownloadManager directDownloadManager = DirectDownloadManager.getsInstance();
        final DirectDownloadDBItem directDownloadDBItem = directDownloadManager.getDirectDownloadRepository().get(currentExecutedOffer);

        // A missing item is left to the missing-item check below, which frees the slot.
        if (!AppUtils.isDownloadManagerEnabled(this) && directDownloadDBItem != null) {
            // markDownloadFailed clears the slot and advances the queue itself. Returning here
            // keeps that from happening twice.
            markDownloadFailed(directDownloadDBItem);
            return;
        }

        // The later checks dereference the item, so isItemMissing has to run first and skip the
        // rest when the row is gone.
        boolean isProblemDetected = isItemMissing(directDownloadDBItem);

        if (!isProblemDetected) {
            // An installed package counts as a problem only so that the slot is freed.
            // checkPackageInstalled has already saved the row as INSTALL_SUCCESS by then.
            isProblemDetected = checkPackageInstalled(directDownloadDBItem);
        }

        if (!isProblemDetected) {
            isProblemDetected = checkDownloadFailed(directDownloadDBItem);
        }

        if (!isProblemDetected) {
            // The TTL check runs last. It only judges by age an item that is present, whose
            // package is not newly detected as installed, and whose download was not found failed.
            isProblemDetected = checkExecutionExpired(directDownloadDBItem);
        }

        if (isProblemDetected) {
            Logger.debug("detected problem. restore");
            clearCurrentOffer();
            executeNextIfAvailable();
        } else {
            Logger.debug("no problems detected. do nothing");
        }
    }

    /**
     * Starts the next pending offer only while the slot reads -1, so only one offer holds the
     * slot. markDownloadFailed calls back here. With the download component disabled,
     * executeNextPending calls markDownloadFailed again, and the calls chain until
     * getNextPendingItem returns null.
     */
    private void executeNextIfAvailable() {

        boolean isAvailableForExecution = Prefs.getInstance().getLong("com.ironsource.appmanager.KEY_CURRENT_EXECUTING_OFFER", -1L) == -1L;

        Logger.debug("isAvailableForExecution = " + isAvailableForExecution);
        if (isAvailableForExecution) {
            executeNextPending();
        }
    }

    /**
     * Takes the first pending row and stores its id in the slot before anything else. It then
     * either enqueues the row or, with the download component disabled, marks it failed.
     */
    private void executeNextPending() {

        final DirectDownloadDBItem directDownloadDBItem = getNextPendingItem();
        if (directDownloadDBItem != null) {
            Prefs.getInstance().putLong("com.ironsource.appmanager.KEY_CURRENT_EXECUTING_OFFER", directDownloadDBItem.getId());

            if (AppUtils.isDownloadManagerEnabled(this)) {
                startDownload(directDownloadDBItem);
            } else {
                markDownloadFailed(directDownloadDBItem);
            }
        } else {
            Logger.debug("directDownloadDBItem == null . no more pending items");
        }
    }

    /**
     * Reports a "download - fail" conversion, saves the item as FAILED, frees the slot and
     * advances the queue. Callers rely on this method to release the slot and move on. The failure
     * text is always the disabled-component message.
     */
    private void markDownloadFailed(DirectDownloadDBItem directDownloadDBItem) {
        // report conversion download - fail
        final SparseArray<String> conversionDimensions = directDownloadDBItem.getCustomDimensionsBundle();
        // Key 15 of the item's dimension bundle gets the failure text and key 11 gets the delivery
        // URL. The same layout is used by the other failure reports below.
        conversionDimensions.put(15, "downloadManager component disabled");
        conversionDimensions.put(11, directDownloadDBItem.getDeliveryUrl());
        AnalyticsTracker.getInstance().reportConversion("download - fail", directDownloadDBItem.getPackageName(), directDownloadDBItem.getFeatureName(),
                "apk", directDownloadDBItem.getCatalog(), directDownloadDBItem.isPreselected(),
                conversionDimensions);

        directDownloadDBItem.setDownloadStatus(EDirectDownloadStatus.FAILED);
        final DirectDownloadManager directDownloadManager = DirectDownloadManager.getsInstance();
        directDownloadManager.getDirectDownloadRepository().update(directDownloadDBItem);
        clearCurrentOffer();
        executeNextIfAvailable();
    }

    /**
     * Returns the first row the repository lists with PENDING_DOWNLOAD, so queue order is the
     * order that query returns. A null or empty list gives null.
     */
    private DirectDownloadDBItem getNextPendingItem() {
        final DirectDownloadManager directDownloadManager = DirectDownloadManager.getsInstance();

        final List<DirectDownloadDBItem> pendingItems = directDownloadManager.getDirectDownloadRepository()
                .getDBItemsListByDownloadStatusBlocking(EDirectDownloadStatus.PENDING_DOWNLOAD);
        return (pendingItems != null && !pendingItems.isEmpty()) ? pendingItems.get(0) : null;

    }

    /**
     * Builds a DownloadManager request for the delivery URL and passes it to
     * downloadDirectAndUpdateDBBlocking. Each early failure saves the item as FAILED, clears the
     * slot and advances the queue before returning, so executeNextPending does nothing more after
     * this call.
     */
    private void startDownload(DirectDownloadDBItem directDownloadDBItem) {

        final String url = directDownloadDBItem.getDeliveryUrl();
        Logger.debug("url:" + url);

        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        if (directDownloadDBItem.isSilent()) {
            // Without the permission, the item fails with a logged exception only. Unlike the
            // other failure paths, no conversion is reported here.
            if (!AppUtils.hasPermission(this, "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION")) {
                Logger.logException(new IllegalStateException("silent install when DOWNLOAD_WITHOUT_NOTIFICATION not granted"));
                directDownloadDBItem.setDownloadStatus(EDirectDownloadStatus.FAILED);
                final DirectDownloadManager directDownloadManager = DirectDownloadManager.getsInstance();
                directDownloadManager.getDirectDownloadRepository().update(directDownloadDBItem);
                clearCurrentOffer();
                executeNextIfAvailable();
                return;
            } else {
                // Android accepts VISIBILITY_HIDDEN only from apps holding
                // DOWNLOAD_WITHOUT_NOTIFICATION, which is why the permission is checked first.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            }
        }

        // conditionally allow network access over mobile network according to remote configuration
        int allowedNetworkTypes = DownloadManager.Request.NETWORK_WIFI;
        if (APEAPIManager.INSTANCE.getFeeds().get(OobeSettings.ConfigKeys.APP_DOWNLOAD_ON_MOBILE_NETWORK_ENABLED)) {
            // The network types are bit flags. With the feed on, NETWORK_WIFI (2) | NETWORK_MOBILE
            // (1) gives 3; with it off, only Wi-Fi (2) is allowed.
            allowedNetworkTypes |= DownloadManager.Request.NETWORK_MOBILE;
            Logger.debug("download over mobile network is enabled");
        }
        request.setAllowedNetworkTypes(allowedNetworkTypes);

        // allow download over roaming
        Logger.debug("isNetworkAccessOverRoamingAllowed = true");
        request.setAllowedOverRoaming(true);

        // A null or empty title leaves DownloadManager's own default title on the notification.
        if (!TextUtils.isEmpty(directDownloadDBItem.getTitle())) {
            request.setTitle(directDownloadDBItem.getTitle());
        }

        // On Android N and later, or on a preview build whose codename is N, the file is put in
        // the app's external files directory. It is named after the last path segment of the
        // decoded URL.
        if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.N) || "N".equals(Build.VERSION.CODENAME)) {
            try {
                // For example, a URL ending in /apps/My%20Game.apk decodes to a path ending in My
                // Game.apk, and that becomes the file name. A string with no slash gives
                // lastIndexOf -1, so substring(0) keeps the whole decoded string.
                final String downloadFilePath = URLDecoder.decode(url);
                request.setDestinationInExternalFilesDir(this, null,
                        downloadFilePath.substring(downloadFilePath.lastIndexOf("/") + 1));
            } catch (IllegalStateException e) {
                Logger.error("Failed to create download destination: " + e.getMessage());
                final SparseArray<String> conversionDimensions = directDownloadDBItem.getCustomDimensionsBundle();
                conversionDimensions.put(15, "Failed to create download destination for Android N");
                conversionDimensions.put(11, url);
                AnalyticsTracker.getInstance().reportConversion("download - fail", directDownloadDBItem.getPackageName(), directDownloadDBItem.getFeatureName(),
                        "apk", directDownloadDBItem.getCatalog(), directDownloadDBItem.isPreselected(),
                        conversionDimensions);
                directDownloadDBItem.setDownloadStatus(EDirectDownloadStatus.FAILED);
                DirectDownloadManager.getsInstance().getDirectDownloadRepository().update(directDownloadDBItem);
                clearCurrentOffer();
                executeNextIfAvailable();
                return;
            }

        }

        // report conversion download - triggered
        AnalyticsTracker.getInstance().reportConversion("download - triggered", directDownloadDBItem.getPackageName(), directDownloadDBItem.getFeatureName(),
                "apk", directDownloadDBItem.getCatalog(), directDownloadDBItem.isPreselected(),
                directDownloadDBItem.getCustomDimensionsBundle());

        // The "download - triggered" conversion is sent before this call, so it is reported
        // whatever the call's outcome. The slot stays held until a command 2 or 3 frees it.
        final DirectDownloadManager directDownloadManager = DirectDownloadManager.getsInstance();
        directDownloadManager.downloadDirectAndUpdateDBBlocking(request, directDownloadDBItem);
    }

    /**
     * Writes -1, the value executeNextIfAvailable reads as a free slot. Calling it on an already
     * free slot just writes -1 again.
     */
    private void clearCurrentOffer() {
        Logger.logCall();
        Prefs.getInstance().putLong("com.ironsource.appmanager.KEY_CURRENT_EXECUTING_OFFER", -1L);
    }

    /**
     * A null row returns true, so the audit treats it as a problem and frees the slot. The
     * exception is only logged, not thrown.
     */
    private boolean isItemMissing(DirectDownloadDBItem directDownloadDBItem) {
        if (directDownloadDBItem == null) {
            Logger.debug("unexpected state: directDownloadDBItem is null");
            Logger.logException(new IllegalStateException("unexpected state: directDownloadDBItem is null"));
            return true;
        }
        Logger.debug("directDownloadDBItem is not null. package:" + directDownloadDBItem.getPackageName());
        return false;
    }

    /**
     * Returns true when the package is installed but the row is not yet INSTALL_SUCCESS or
     * LAUNCHED, and records INSTALL_SUCCESS first. A row already at either status returns false
     * and keeps the slot until a later check frees it.
     */
    private boolean checkPackageInstalled(DirectDownloadDBItem directDownloadDBItem) {

        final boolean isPackageInstalled = PackageUtils.isPackageInstalled(MainApplication.getContext(), directDownloadDBItem.getPackageName());
        final EDirectDownloadStatus directDownloadStatus = directDownloadDBItem.getDownloadStatus();

        Logger.debug("directDownloadStatus = " + directDownloadStatus.toString() + ", " +
                "isPackageInstalled = " + isPackageInstalled);

        if (isPackageInstalled && directDownloadStatus != EDirectDownloadStatus.INSTALL_SUCCESS
                && directDownloadStatus != EDirectDownloadStatus.LAUNCHED) {

            Logger.debug("detected package installed while directDownloadDBItem status is " +
                    directDownloadStatus.toString() + ". updating directDownloadDBItem status");

            directDownloadDBItem.setDownloadStatus(EDirectDownloadStatus.INSTALL_SUCCESS);
            final DirectDownloadManager directDownloadManager = DirectDownloadManager.getsInstance();
            directDownloadManager.getDirectDownloadRepository().update(directDownloadDBItem);
            return true;
        }
        return false;

    }

    /**
     * Only a row still at DOWNLOAD_IN_PROGRESS whose package is not installed is checked against
     * DownloadManager. If DownloadManager reports STATUS_FAILED, the row becomes FAILED, and an
     * error and a conversion are both reported with the reason code.
     */
    private boolean checkDownloadFailed(DirectDownloadDBItem directDownloadDBItem) {

        boolean isDownloadFailed = false;

        final boolean isPackageInstalled = PackageUtils.isPackageInstalled(MainApplication.getContext(), directDownloadDBItem.getPackageName());
        final EDirectDownloadStatus directDownloadStatus = directDownloadDBItem.getDownloadStatus();

        Logger.debug("directDownloadStatus = " + directDownloadStatus.toString() + ", " +
                "isPackageInstalled = " + isPackageInstalled);

        if (!isPackageInstalled && directDownloadStatus == EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS) {

            final Cursor cursor = queryDownloadManager(directDownloadDBItem);
            // A null cursor, or an empty one where the id is no longer known, counts as not failed
            // here. The TTL check can still end such an offer later.
            if (cursor != null) {
                if (cursor.moveToFirst() && DownloadManager.STATUS_FAILED == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    directDownloadDBItem.setDownloadStatus(EDirectDownloadStatus.FAILED);
                    final DirectDownloadManager directDownloadManager = DirectDownloadManager.getsInstance();
                    directDownloadManager.getDirectDownloadRepository().update(directDownloadDBItem);

                    // get status columns and report error
                    final int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    // getColumnIndex returns -1 for an absent column, so the reason falls back to
                    // -1 instead of reading a bad index.
                    final int reason = (columnReason == -1 ? -1 : cursor.getInt(columnReason));

                    // report error - failed download
                    final String failureMessage = "failure reason code: " + reason;
                    final AnalyticsTracker.ErrorInfo errorInfo = new AnalyticsTracker.ErrorInfo("failed download", failureMessage, "flow offers");
                    AnalyticsTracker.getInstance().reportError(errorInfo);

                    // report conversion download - fail - failureMessage
                    final SparseArray<String> conversionDimensions = directDownloadDBItem.getCustomDimensionsBundle();
                    conversionDimensions.put(15, failureMessage);
                    conversionDimensions.put(11, directDownloadDBItem.getDeliveryUrl());
                    AnalyticsTracker.getInstance().reportConversion("download - fail", directDownloadDBItem.getPackageName(), directDownloadDBItem.getFeatureName(),
                            "apk", directDownloadDBItem.getCatalog(), directDownloadDBItem.isPreselected(),
                            conversionDimensions);

                    Logger.debug("detected download failed.  reasonCode: " + reason);
                    isDownloadFailed = true;
                }
                // Every non-null cursor is closed here, whether or not a failure was found.
                cursor.close();
            }
        }
        return isDownloadFailed;
    }

    /**
     * Treats the offer as expired when its last change is more than the
     * APK_OFFER_EXECUTION_TTL_MILLS feed value in the past. For example, with a TTL of 3,600,000
     * and a row changed 7,200,000 ms ago, 7,200,000 > 3,600,000, so the row is too old; at exactly
     * the TTL it is not. The return value decides whether the audit frees the slot.
     */
    private boolean checkExecutionExpired(DirectDownloadDBItem directDownloadDBItem) {
        final EDirectDownloadStatus directDownloadStatus = directDownloadDBItem.getDownloadStatus();
        final Date lastModifiedDate = directDownloadDBItem.getLastModified();

        Logger.debug("directDownloadDBItem lastModifiedDate:  " + lastModifiedDate.toString());

        final long systemCurrentTimeMillis = System.currentTimeMillis();
        final long lastModifiedTimeMillis = lastModifiedDate.getTime();

        final long apkOfferExecutionTTLMills = APEAPIManager.INSTANCE.getFeeds()
                .get(OobeSettings.ConfigKeys.APK_OFFER_EXECUTION_TTL_MILLS).longValue();

        final boolean isLastModifiedTooOld = (systemCurrentTimeMillis - lastModifiedTimeMillis) > apkOfferExecutionTTLMills;

        if (isLastModifiedTooOld) {
            Logger.debug("detected last modified time is too old, so should be considered as failure  " + lastModifiedDate.toString());

            // shouldReportFail starts true. Every expired row returns true except an in-progress
            // download that DownloadManager still reports as pending, running or paused for a
            // recoverable reason. That includes DOWNLOAD_COMPLETE, FAILED and any other status.
            int statusCode = -1;
            int reasonCode = -1;
            boolean shouldReportFail = true;

            final String packageName = directDownloadDBItem.getPackageName();
            // errorExtra goes to the error report and conversionDimensions to the conversion
            // report. Both get the package name under key 2.
            final SparseArray<String> errorExtra = new SparseArray<>();
            final SparseArray<String> conversionDimensions = directDownloadDBItem.getCustomDimensionsBundle();
            // add packageName
            errorExtra.put(2, packageName);
            conversionDimensions.put(2, packageName);
            conversionDimensions.put(15, "execution TTL expired");

            if (directDownloadStatus == EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS) {

                final Cursor cursor = queryDownloadManager(directDownloadDBItem);
                if (cursor != null) {
                    // An empty cursor means DownloadManager no longer knows the id, so the
                    // download is treated as failed.
                    if (cursor.moveToFirst()) {
                        statusCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        final int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        reasonCode = (columnReason == -1 ? -1 : cursor.getInt(columnReason));
                        // Pending and running downloads, and those paused to retry, to wait for a
                        // network or to wait for Wi-Fi, are still expected to finish, so they keep
                        // the slot past the TTL. Other pauses and any final status, such as failed
                        // or successful, end the offer.
                        switch (statusCode) {
                            case DownloadManager.STATUS_PENDING:
                            case DownloadManager.STATUS_RUNNING:
                                shouldReportFail = false;
                                break;
                            case DownloadManager.STATUS_PAUSED:
                                switch (reasonCode) {
                                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                        shouldReportFail = false;
                                        break;
                                    default:
                                        shouldReportFail = true;
                                        break;
                                }
                                break;
                            default:
                                shouldReportFail = true;
                                break;
                        }
                        Logger.debug("statusCode = " + statusCode + ", "
                                + "reasonCode = " + reasonCode);

                        errorExtra.put(10, "statusCode = " + statusCode);
                        errorExtra.put(15, "reasonCode = " + reasonCode);
                    } else {
                        shouldReportFail = true;
                    }
                    cursor.close();
                }

                // A null cursor skips the lookup, leaving statusCode and reasonCode at -1 and the
                // fail decision at true. The delivery URL is added to the error extras in either
                // case.
                errorExtra.put(11, directDownloadDBItem.getDeliveryUrl());

                if (shouldReportFail) {

                    // report conversion download - fail - execution TTL expired
                    AnalyticsTracker.getInstance().reportConversion("download - fail", directDownloadDBItem.getPackageName(), directDownloadDBItem.getFeatureName(),
                            "apk", directDownloadDBItem.getCatalog(), directDownloadDBItem.isPreselected(),
                            conversionDimensions);

                    // report error - TTL expired in download state
                    final AnalyticsTracker.ErrorInfo errorInfo = new AnalyticsTracker.ErrorInfo("failed download", "execution TTL expired", "flow offers");
                    errorInfo.addExtras(errorExtra);
                    AnalyticsTracker.getInstance().reportError(errorInfo);

                    final DirectDownloadManager directDownloadManager = DirectDownloadManager.getsInstance();
                    // removeDownload is called only when the expiry is reported, so a download
                    // that is still progressing is left alone.
                    directDownloadManager.removeDownload(directDownloadDBItem);
                }
            } else if (directDownloadStatus == EDirectDownloadStatus.DOWNLOAD_COMPLETE) {

                // report conversion install - fail - execution TTL expired
                AnalyticsTracker.getInstance().reportConversion("install - fail", directDownloadDBItem.getPackageName(), directDownloadDBItem.getFeatureName(),
                        "apk", directDownloadDBItem.getCatalog(), directDownloadDBItem.isPreselected(),
                        conversionDimensions);

                // report error - TTL expired in download complete/install pending state
                final AnalyticsTracker.ErrorInfo errorInfo = new AnalyticsTracker.ErrorInfo("failed install", "execution TTL expired", "flow installer");
                errorInfo.addExtras(errorExtra);
                AnalyticsTracker.getInstance().reportError(errorInfo);

                // A download that completed but was not installed within the TTL is reported as an
                // install failure, passed to removeDownload, and the method returns true.
                final DirectDownloadManager directDownloadManager = DirectDownloadManager.getsInstance();
                directDownloadManager.removeDownload(directDownloadDBItem);
            } else if (directDownloadStatus == EDirectDownloadStatus.FAILED) {
                // A FAILED row here is only logged. The method still returns true, so the audit
                // frees the slot.
                Logger.debug("unexpected state: current offer executed directDownloadStatus = FAILED ");
                Logger.logException(new IllegalStateException("unexpected state: current offer executed directDownloadStatus = FAILED "));
            }

            return shouldReportFail;
        }

        return false;
    }

    /**
     * Looks up the item's DownloadManager entry by the enqueue id saved on the row. The returned
     * cursor may be null, and callers close it when it is not.
     */
    private Cursor queryDownloadManager(DirectDownloadDBItem directDownloadDBItem) {

        final DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(directDownloadDBItem.getRequestDownloadEnqueueId());

        final DownloadManager downloadManager = (DownloadManager) MainApplication.getContext().getSystemService(DOWNLOAD_SERVICE);
        return downloadManager.query(query);
    }
}
