/*
 * Turns package install and full-removal broadcasts into Engage events carrying the package name
 * and remaining internal storage. An install whose installer package name starts with one of two
 * fixed prefixes also gets an APP_INSTALLED_BY_AURA event. AuraEngage enables or disables this
 * receiver from the app-triggers flag of the effective data collection policy.
 */
package com.ironsource.aura.engage.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class AppTrackerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        handleIntent(context, intent);
    }

    private void handleIntent(Context context, Intent intent) {
        if (intent == null) {
            EngageLog.debug("Intent is null");
            return;
        }

        String action = intent.getAction();
        EngageLog.debug("Handling device trigger " + action);
        if (action == null) {
            EngageLog.debug("Intent.getAction() returned null");
            return;
        }

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // EXTRA_REPLACING is true when the add is an update of an already installed
                    // app, so updates are only logged. An ACTION_PACKAGE_ADDED with no extras
                    // reports nothing at all.
                    if (!extras.getBoolean(Intent.EXTRA_REPLACING)) {
                        reportAppEvent(context, ReportEvent.APP_INSTALLED, intent);
                    } else {
                        EngageLog.debug("Detected app update: " + getPackageNameFromIntent(intent));
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                reportAppEvent(context, ReportEvent.APP_UNINSTALLED, intent);
                break;
        }
    }

    private void reportAppEvent(Context context, ReportEvent reportEvent, Intent intent) {
        String packageName = getPackageNameFromIntent(intent);
        if (packageName != null) {
            // Storage left is sent as the event's numeric value. reportEvent drops a value of
            // exactly 0, so a device with no storage left sends no number.
            double internalStorageLeft = new StorageStats(context).getInternalStorageLeft();
            AuraEngage.getInstance().reportEvent(reportEvent, packageName, internalStorageLeft);

            if (reportEvent == ReportEvent.APP_INSTALLED && wasInstalledByAura(context, packageName)) {
                AuraEngage.getInstance().reportEvent(ReportEvent.APP_INSTALLED_BY_AURA, packageName);
            }
        }
    }

    private boolean wasInstalledByAura(final Context context, final String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // getInstallerPackageName throws IllegalArgumentException when the package is not
            // installed, for example if it was removed right after the broadcast. That case is
            // logged and the method returns false.
            String installPackageName = packageManager.getInstallerPackageName(packageName);
            EngageLog.debug(packageName + " was installed by " + installPackageName);
            return installPackageName != null && (installPackageName.startsWith("com.example.store") || installPackageName.startsWith("com.example.preload"));
        } catch (IllegalArgumentException e) {
            EngageLog.error("Failed to get installer package name: " + e.getMessage());
        }

        return false;
    }

    private String getPackageNameFromIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            // Package broadcasts carry a "package:" URI, so the scheme-specific part of
            // "package:com.foo.bar" is "com.foo.bar". When the URI or that part is absent the
            // method returns null and callers report nothing.
            String packageName = data.getSchemeSpecificPart();
            if (packageName != null) {
                return packageName;
            } else {
                EngageLog.debug("getSchemeSpecificPart() returned null");
            }
        } else {
            EngageLog.debug("Intent.getData() returned null");
        }

        return null;
    }
}
