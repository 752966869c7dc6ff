package com.ironsource.appcloud.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Helper class for handling the install referrer broadcast
 * (<code>com.android.vending.INSTALL_REFERRER</code>).
 */
class ReferrerReceiverHelper {

	/**
	 * Dispatches the received install referrer intent to the other install referrer receivers
	 * declared in this app's package.
	 *
     * @param receiver  Reference to the calling receiver.
     * @param context   The receiver's Context.
     * @param intent    The received install referrer intent.
	 *
	 */
	public static void dispatchToOtherReceivers(BroadcastReceiver receiver, Context context, Intent intent) {
		ACALog.info("dispatchToOtherInstallReferrerReceivers called", ACALog.Scope.USER);
        final PackageManager pm = context.getPackageManager();
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent("com.android.vending.INSTALL_REFERRER"), 0);
		for (ResolveInfo resolveInfo : receivers) {
			String action = intent.getAction();
			// Skips the calling receiver so it does not run twice, and forwards only to receivers
			// declared in this app's package and only for the install referrer action.
			if (!receiver.getClass().getName().equals(resolveInfo.activityInfo.name) &&
				resolveInfo.activityInfo.packageName.equals(context.getPackageName()) &&
				"com.android.vending.INSTALL_REFERRER".equals(action)) {
				ACALog.info("trigger onReceive: class: " + resolveInfo.activityInfo.name, ACALog.Scope.USER);
				try {
					// Each receiver is created reflectively through its no-argument constructor;
					// any Throwable, from construction or onReceive, is logged so one failing
					// receiver does not stop the rest.
					BroadcastReceiver referrerReceiver = (BroadcastReceiver) Class.forName(resolveInfo.activityInfo.name).newInstance();
					referrerReceiver.onReceive(context, intent);
				} catch (Throwable e) {
					ACALog.error("error in BroadcastReceiver " + resolveInfo.activityInfo.name, ACALog.Scope.USER);
				}
			}
		}
	}

	/**
	 * Store the install referrer data in Application Preferences.
	 *
	 * @param context Context
	 * @param intent <b>INTERNAL USE</b> The received install referrer intent.
	 */
    public static void storeInstallReferrer(Context context, Intent intent) {
        // The intent must carry extras. Every User built afterwards reads the stored value, so a
        // new referrer makes loadUser replace the cached user.
        String referrer = intent.getExtras().getString("referrer");
        CachePrefs.putString(context, "com.ironsource.appcloud.analytics.INSTALL_REFERRER", referrer);
        ACALog.info("Stored install referrer data = " + referrer, ACALog.Scope.USER);
    }
}
