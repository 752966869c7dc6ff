package com.ironsource.appmanager.selfupdate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.preferences.PreferenceStore;
import com.ironsource.appmanager.utils.AppUtils;
import com.ironsource.appmanager.utils.PreferencesManager;
import com.ironsource.aura.sdk.feature.delivery.apk.security.SHA512;

import java.io.File;
import java.io.IOException;

/**
 * Enabled by AppHelpers.SelfUpdateDownloader while the newer APK downloads. On that download's
 * DOWNLOAD_COMPLETE it checks the APK against the signature saved with the download (the hex
 * SHA-512 digest of the file) and hands it to the package installer.
 */
public class SelfUpdateDownloadReceiver extends BroadcastReceiver {

    private static final String PREF_ENQUEUE_ID = "com.ironsource.PREF_SELF_UPDATE_ENQUEUE_ID";
    private static final String PREF_SIGNATURE = "com.ironsource.PREF_SELF_UPDATE_SIGNATURE";
    private static final String PREF_IN_PROGRESS = "com.ironsource.PREF_SELF_UPDATE_IS_CURRENTLY_IN_PROGRESS";

    @Override
    public void onReceive(Context context, Intent intent) {
        final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        final PreferenceStore prefs = PreferencesManager.getInstance();
        // other downloads of the app complete here too
        if (downloadId == -1L || downloadId != prefs.getLong(PREF_ENQUEUE_ID, -1L)) {
            return;
        }
        Logger.debug("self update download complete, id " + downloadId);
        AppUtils.setComponentEnabled(context, SelfUpdateDownloadReceiver.class, false);
        prefs.putBoolean(PREF_IN_PROGRESS, false);

        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        int status = DownloadManager.STATUS_FAILED;
        String localUri = null;
        final Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                }
            } finally {
                cursor.close();
            }
        }

        final SparseArray<String> extras = new SparseArray<>();
        if (status != DownloadManager.STATUS_SUCCESSFUL || localUri == null) {
            AnalyticsTracker.getInstance().reportEvent("download - fail", "download status " + status, extras);
            return;
        }

        final File apk = new File(Uri.parse(localUri).getPath());
        if (!isSignatureValid(apk, prefs.getString(PREF_SIGNATURE, null))) {
            Logger.error("self update apk signature mismatch: " + apk);
            AnalyticsTracker.getInstance().reportEvent("download - fail", "signature mismatch", extras);
            downloadManager.remove(downloadId);
            return;
        }

        AnalyticsTracker.getInstance().reportEvent("download - success", null, extras);
        final Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(downloadManager.getUriForDownloadedFile(downloadId),
                "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(installIntent);
    }

    private static boolean isSignatureValid(File apk, String signature) {
        if (signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : new SHA512(apk).generateHash()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(signature);
        } catch (IOException e) {
            Logger.logException(e);
            return false;
        }
    }
}
