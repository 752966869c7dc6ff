package com.ironsource.appmanager.selfupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the end of the self-update APK download; AppHelpers.SelfUpdateDownloader enables it
 * when it enqueues that download. Handling the downloaded APK comes with the self-update work.
 */
public class SelfUpdateDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
