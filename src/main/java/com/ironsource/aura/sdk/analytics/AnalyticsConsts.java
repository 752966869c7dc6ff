/*
 * Constant values shared by the analytics reporting code: an SDK label, custom dimension indices,
 * and the category and action strings that label events. Custom dimensions are identified only by
 * their index. Each category and action string is sent exactly as written, so changing a value
 * changes how the sent events are labelled.
 */
package com.ironsource.aura.sdk.analytics;

public class AnalyticsConsts {
	public static final String SDK = "Aura SDK";

	/**
	 * Indices for dimensions attached to a single hit. AnalyticsReportManager sets 5, 6, 2 and 7
	 * on every conversion, and sets 8 to the connection type whenever the type is known.
	 */
	public static final int CUSTOM_DIMENSION_HIT_PACKAGE_NAME = 2;
	public static final int CUSTOM_DIMENSION_HIT_INSTALL_TYPE = 5;
	public static final int CUSTOM_DIMENSION_HIT_CATALOG = 6;
	public static final int CUSTOM_DIMENSION_HIT_PRESELECTED = 7;
	public static final int CUSTOM_DIMENSION_HIT_CONNECTION_TYPE = 8;
	public static final int CUSTOM_DIMENSION_HIT_NUMBER = 10;
	public static final int CUSTOM_DIMENSION_HIT_URL = 11;
	public static final int CUSTOM_DIMENSION_HIT_REASON = 15;

	/**
	 * Indices for dimensions that describe the user rather than a single hit.
	 */
	public static final int CUSTOM_DIMENSION_USER_GAID = 13;
	public static final int CUSTOM_DIMENSION_USER_LIMITED_AD_TRACKING_ENABLED = 17;

	public static final String HIT_REASON_DOWNLOAD_MANAGER_COMPONENT_DISABLED = "downloadManager component disabled";

	/**
	 * Event categories. AnalyticsReportManager uses conversions, user and errors for its three
	 * kinds of event hit.
	 */
	public static final String CATEGORY_CONVERSIONS = "conversions";
	public static final String CATEGORY_USER = "user";
	public static final String CATEGORY_ERRORS = "errors";

	/**
	 * Action names for events in the conversions category.
	 */
	public static final String ACTION_CONVERSION_SELECTED = "selected";
	public static final String ACTION_CONVERSION_UNSELECTED = "unselected";
	public static final String ACTION_CONVERSION_IMPRESSION = "impression";
	public static final String ACTION_CONVERSION_CLICK_URL_RESOLVING_START = "click url resolving - start";
	public static final String ACTION_CONVERSION_CLICK_URL_RESOLVING_FAIL = "click url resolving - fail";
	public static final String ACTION_CONVERSION_CLICK_URL_RESOLVING_SUCCESS = "click url resolving - success";
	public static final String ACTION_CONVERSION_DOWNLOAD_TRIGGERED = "download - triggered";
	public static final String ACTION_CONVERSION_REFERRER_NOT_FOUND = "referrer - not found";
	public static final String ACTION_CONVERSION_REFERRER_BROADCAST = "referrer - broadcast";
	public static final String ACTION_CONVERSION_DOWNLOAD_ABORTED = "download - aborted";
	public static final String ACTION_CONVERSION_DOWNLOAD_SUCCESS = "download - success";
	public static final String ACTION_CONVERSION_DOWNLOAD_FAIL = "download - fail";
	public static final String ACTION_CONVERSION_INSTALL_START = "install - start";
	public static final String ACTION_CONVERSION_INSTALL_SUCCESS = "install - success";
	public static final String ACTION_CONVERSION_INSTALL_FAIL = "install - fail";
	public static final String ACTION_CONVERSION_LAUNCH = "launch";
	public static final String ACTION_CONVERSION_UNINSTALL = "uninstall";
	public static final String ACTION_CONVERSION_DROPPED_INVALID_OFFER = "dropped invalid offer";
	public static final String ACTION_CONVERSION_ENTERED_DOWNLOAD_QUEUE = "entered download queue";
	public static final String ACTION_CONVERSION_APP_DROPPED_FROM_FEED = "app dropped from feed";
	public static final String ACTION_CONVERSION_APK_OFFER_UPDATE = "offer update";
	public static final String ACTION_CONVERSION_APK_OFFER_REDLIVERED = "offer redelivered";

	/**
	 * Action names for events in the errors category, as carried by an EventError.
	 */
	public static final String ACTION_ERROR_OFFER_URL_RESOLVING = "offer url resolving error";
	public static final String ACTION_ERROR_FAILED_DOWNLOAD = "failed download";
	public static final String ACTION_ERROR_FAILED_INSTALL = "failed install";
	public static final String ACTION_ERROR_INVALID_OFFER_DATA = "invalid offer data";
	public static final String ACTION_ERROR_INVALID_FEED_DATA = "invalid feed data";
	public static final String ACTION_ERROR_REPORTING_CONVERSION = "conversion reporting error";
	public static final String ACTION_ERROR_CHECKING_APP_LAUNCHED = "failed to check app launch";
	public static final String ACTION_ERROR_FAILED_CREATE_SHORTCUT = "failed to create app shortcut";
}
