package com.ironsource.appcloud.analytics;

import android.annotation.SuppressLint;
import android.content.Context;

import io.ironsourceatom.sdk.IronSourceAtomFactory;
import io.ironsourceatom.sdk.IsaConfig;

/**
 * This is the main interface to the AppCloudAnalytics library <br>
 * A singleton object for the library. This object is used to create {@link com.ironsource.appcloud.analytics.Tracker}
 * objects and is also used to configure app-level settings shared across trackers.
 */
public class AppCloudAnalytics {

	/**
	 * Debug mode is for debugging purposes only please make sure to turn it off before deploying anything.
	 * Debug mode has many implications such as: ISA's errors are reported, ISA uses a dev scheme,
	 * adb logs are enabled etc.
	 */
	public static boolean DEBUG = false;

	/**
	 * Value for mobile network allowance. This allows to limit the allowed network types using
	 * NETWORK_MOBILE and / or NETWORK_WIFI.
	 * @see {@link com.ironsource.appcloud.analytics.AppCloudAnalytics#setAllowedNetworkTypes(int)}
	 */
	public static final int NETWORK_MOBILE = 0x1;
	/**
	 * Value for wifi network allowance. This allows to limit the allowed network types using
	 * NETWORK_MOBILE and / or NETWORK_WIFI.
	 * @see {@link com.ironsource.appcloud.analytics.AppCloudAnalytics#setAllowedNetworkTypes(int)}
	 */
	public static final int NETWORK_WIFI = 0x2;
	/** A global AppCloudAnalytics instance (singleton) */
	@SuppressLint("StaticFieldLeak") // this instance should hold the application context
	private static AppCloudAnalytics instance;

	private Context context;
	private boolean appOptOut;
	private boolean dryRun;
	private IronSourceAtomFactory atomFactory;

	/**
	 * Returns the AppCloudAnalytics singleton, creating it on first use.
	 * @param context application context
	 */
	public static synchronized AppCloudAnalytics getInstance(Context context) {
		// Once the instance exists, the context passed on later calls is ignored.
		if (instance == null) {
		    instance = new AppCloudAnalytics(context);
		}
		return instance;
	}

	/**
	 * @param context application context
	 */
	private AppCloudAnalytics(Context context) {
		// Only the application context is kept, so an Activity passed in is not held by the
		// singleton.
		this.context = context.getApplicationContext();
		// Logging is on by default. setLogger(null) turns it off.
		ACALog.setLogger(new LogcatLogger());

		atomFactory = IronSourceAtomFactory.getInstance(this.context);

		// DEBUG is read here only once. Changing it after the first getInstance does not change
		// these settings or the ISA options below.
		atomFactory.setBulkSize(AppCloudAnalytics.DEBUG ? 10 : 20);
		atomFactory.setFlushInterval(AppCloudAnalytics.DEBUG ? 10000 : 30000);

		if (AppCloudAnalytics.DEBUG) {
			atomFactory.enableErrorReporting();
			atomFactory.setLogPrintStackTrace(true);
			atomFactory.setLogType(IsaConfig.LOG_TYPE.DEBUG);
		}
	}

	/**
	 * Creates a new {@link com.ironsource.appcloud.analytics.Tracker} that is used to measure data for
	 * the specified screen name.
	 * @param screenName The screen name being measured.
	 */
	public synchronized Tracker newTracker(String screenName) {
		return new Tracker(context, screenName);
	}

	/**
	 * Sets an ACA logger to trace ACA operations.
	 * If set to null ACA will work as expected but without logging.
	 */
	public void setLogger(IAppCloudAnalyticsLogger logger) {
		ACALog.setLogger(logger);
	}
    /**
     * Set the network allowance settings.
     * @see {@link com.ironsource.appcloud.analytics.AppCloudAnalytics#NETWORK_MOBILE}
     * @see {@link com.ironsource.appcloud.analytics.AppCloudAnalytics#NETWORK_WIFI}
     */
    public void setAllowedNetworkTypes(int networkTypes) {
        // Bit flags that combine with OR. NETWORK_MOBILE | NETWORK_WIFI is 3, allowing both.
        atomFactory.setAllowedNetworkTypes(networkTypes);
    }
    /**
     * Set the roaming allowance settings.
     */
    public void setIsAllowedOverRoaming(boolean value) {
        atomFactory.setAllowedOverRoaming(value);
    }
	/**
	 * Only stores the flag. Readers get it through isDryRun().
	 */
	public void setIsDryRun(boolean value) {
		this.dryRun = value;
	}

	public void setIsAppOptOut(boolean value) {
		this.appOptOut = value;
	}

	public void setFlushIntervalInSeconds(int seconds) {
	    // setFlushInterval takes milliseconds; the value replaces the default chosen in the
	    // constructor.
	    atomFactory.setFlushInterval(seconds * 1000);
    }

	/**
	 * True by default, because the constructor installs a LogcatLogger. False only after
	 * setLogger(null).
	 */
	public boolean isLoggingEnabled() {
		return ACALog.getLogger() != null;
	}

    IronSourceAtomFactory getAtomFactory() {
        return atomFactory;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public boolean isAppOptOut() {
        return appOptOut;
    }


}
