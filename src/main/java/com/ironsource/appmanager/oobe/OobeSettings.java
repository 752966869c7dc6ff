/*
 * Declares the remote configuration keys the app looks up, each pairing a config name with a typed
 * default, plus one shared static DismissListener. The keys fall into feature groups marked by
 * region comments: post-OOBE flows, app drawer, silent install, app updates, APK offers,
 * shortcuts, downloads, notifications, remote version updates, dialogs, theming, analytics,
 * localization, verification and engage. Callers read a key through the feeds lookup, as
 * LocaleHelper does with POST_OOBE_SUPPORTED_LOCALES_JSON and LOCALIZATION_CONFIG_JSON. The class
 * is abstract and has only static members, so it serves as a namespace.
 */
package com.ironsource.appmanager.oobe;

import com.ironsource.apeapi.api.config.BooleanConfigKey;
import com.ironsource.apeapi.api.config.IntConfigKey;
import com.ironsource.apeapi.api.config.LongConfigKey;
import com.ironsource.apeapi.api.config.StringConfigKey;
import com.ironsource.appmanager.listing.DismissListener;
import com.ironsource.appmanager.object.RetryScheduler;

public abstract class OobeSettings {

	/**
	 * Interface fields are implicitly public, static and final, so each key is one shared constant
	 * created when the interface is initialized, and the string passed to its constructor, not the
	 * constant name, is the config name.
	 */
	public static interface ConfigKeys {
         BooleanConfigKey POST_OOBE_ENABLED = new BooleanConfigKey("postOOBEEnabled", false);
         StringConfigKey POST_OOBE_FEED_GUID = new StringConfigKey("postOOBEFeedGUID", "");
         StringConfigKey POST_OOBE_DISABLING_PACKAGES = new StringConfigKey("postOOBEDisablingPackages", "");
         BooleanConfigKey POST_OOBE_SKIP_BUTTON_ENABLED = new BooleanConfigKey("postOOBESkipButtonEnabled", false);
         /**
          * Defaults to true while the nearby post-OOBE switches for the skip button, the ready
          * notification, force fill and app promotion default to false.
          */
         BooleanConfigKey POST_OOBE_PRE_FETCH_APP_IMAGES_ENABLED = new BooleanConfigKey("postOOBEPreFetchAppImagesEnabled", true);
         BooleanConfigKey POST_OOBE_SHOW_NOTIFICATION_WHEN_READY_ENABLED = new BooleanConfigKey("postOOBEShowNotificationWhenReadyEnabled", false);
         LongConfigKey SECONDARY_OOBE_NOTIFICATION_DISPLAY_INTERVAL_MILLS = new LongConfigKey("secondaryOOBENotificationDisplayIntervalMills", 0L);
         BooleanConfigKey POST_OOBE_FORCE_FILL_ROWS_ENABLED = new BooleanConfigKey("postOOBEForceFillRowsEnabled", false);
         BooleanConfigKey POST_OOBE_APP_PROMOTION_ENABLED = new BooleanConfigKey("postOOBEAppPromotionEnabled", false);
        IntConfigKey POST_OOBE_TOP_RIGHT_ACTION = new IntConfigKey("postOOBETopRightAction",1);
         BooleanConfigKey POST_OOBE_SKIP_TO_SUMMARY_BUTTON_ENABLED = new BooleanConfigKey("postOOBESkipToSummaryButtonEnabled", true);
         BooleanConfigKey POST_OOBE_ENABLED_IN_ACCESSIBILITY_MODE = new BooleanConfigKey("postOOBEEnabledInAccessibilityMode", true);
		 BooleanConfigKey POST_OOBE_PRIMARY_FLOW_ENABLED = new BooleanConfigKey("postOOBEPrimaryFlowEnabled", true);
		 /**
		  * Milliseconds with a default of -1, the only negative default among the delay and TTL
		  * keys in this interface.
		  */
		 LongConfigKey POST_OOBE_PRIMARY_FLOW_DISABLED_SECONDARY_FLOW_DELAY_MILLS = new LongConfigKey("postOOBEPrimaryFlowDisabledSecondaryFlowDelayMills", -1L);
		 BooleanConfigKey POST_OOBE_SECONDARY_FLOW_ENABLED = new BooleanConfigKey("postOOBESecondaryFlowEnabled", true);
		 /**
		  * Parsed by LocaleHelper as a JSON array of locale prefixes; the empty default parses to
		  * null in Gson, which LocaleHelper turns into an empty list and so treats every locale as
		  * supported.
		  */
		 StringConfigKey POST_OOBE_SUPPORTED_LOCALES_JSON = new StringConfigKey("postOOBESupportedLocalesJson", "");
		 /**
		  * 1800000 ms is 30 minutes.
		  */
		 LongConfigKey POST_OOBE_FEED_TTL_MILLS = new LongConfigKey("postOOBEFeedTTLMills", 1800000L);
		 BooleanConfigKey POSTPONE_OOBE_PREPARATION_WHEN_NOT_ON_WIFI = new BooleanConfigKey("postponeOOBEPreparationWhenNotOnWifi", false);
		 /**
		  * Milliseconds; 0 by default, like the secondary notification interval and the secondary
		  * OOBE max delay.
		  */
		 LongConfigKey POST_OOBE_GRACE_PERIOD_MILLS = new LongConfigKey("postOOBEGracePeriodMills", 0L);

		// region App Drawer
		 BooleanConfigKey APP_DRAWER_LAUNCHER_ICON_ENABLED = new BooleanConfigKey("appDrawerLauncherIconEnabled", false);
		 StringConfigKey APP_DRAWER_FEED_GUID = new StringConfigKey("appDrawerFeedGUID", "");
		 /**
		  * 86400000 ms is 24 hours, the same default used for the apps update feed TTL, the APK
		  * offer execution TTL and the promote-offer notification interval.
		  */
		 LongConfigKey APP_DRAWER_FEED_TTL_MILLS = new LongConfigKey("appDrawerFeedTTLMills", 86400000L);

		// region Silent installation
		 BooleanConfigKey SILENT_ENABLED = new BooleanConfigKey("silentEnabled", false);
		 StringConfigKey SILENT_FEED_GUID = new StringConfigKey("silentFeedGUID", "");

		// region App Updates
		 StringConfigKey APPS_UPDATE_FEED_GUID = new StringConfigKey("appsUpdateFeedGUID", "");
		 BooleanConfigKey APPS_UPDATE_ENABLED = new BooleanConfigKey("appsUpdateEnabled", false);
		 LongConfigKey APPS_UPDATE_FEED_TTL_MILLS = new LongConfigKey("appsUpdateFeedTTLMills", 86400000L);

		// region APK offer
         LongConfigKey APK_OFFER_EXECUTION_TTL_MILLS = new LongConfigKey("apkOfferExecutionTTLMills", 86400000L);
		// How many times the APK download can fail until we stop retrying.
         IntConfigKey APK_OFFER_MAX_DOWNLOAD_FAILED_RETRIES = new IntConfigKey("apkOfferMaxDownloadFailedRetries", 3);

		// region Direct install shortcut
         BooleanConfigKey DIRECT_INSTALL_SHORTCUT_ENABLED = new BooleanConfigKey("directInstallShortcutEnabled", true);

		// region App download
        BooleanConfigKey APP_DOWNLOAD_ON_MOBILE_NETWORK_ENABLED = new BooleanConfigKey("appDownloadOnMobileNetworkEnabled", false);

		// region PromoteOfferNotification
         BooleanConfigKey PROMOTE_OFFER_LAUNCH_NOTIFICATION_ENABLED = new BooleanConfigKey("promoteOfferLaunchNotificationEnabled", false);
		 LongConfigKey PROMOTE_OFFER_LAUNCH_NOTIFICATION_DISPLAY_INTERVAL_IN_MILLS = new LongConfigKey("promoteOfferLaunchNotificationDisplayIntervalInMills", 86400000L);

		// region Shortcut with badge
         BooleanConfigKey ADD_BADGE_TO_SHORTCUT_ENABLED = new BooleanConfigKey("addBadgeToShortcutEnabled", false);
		/*
		 * The max OS version to still apply badging shortcut.
		 */
         IntConfigKey ADD_BADGE_TO_SHORTCUT_MAX_OS_VERSION_CODE = new IntConfigKey("addBadgeToShortcutMaxOSVersionCode", 22);

		// region Referrer broadcast

		 BooleanConfigKey SEND_REFERRER_BROADCAST_ENABLED = new BooleanConfigKey("sendReferrerBroadcastEnabled", true);

		// region Dialogs
		 BooleanConfigKey AGGREGATED_PERMISSIONS_DIALOG_ENABLED = new BooleanConfigKey("aggregatedPermissionsDialogEnabled", false);

		 StringConfigKey EXTRA_CD_PARAMS = new StringConfigKey("extraCDParams", "");

         /**
          * 2000 ms is 2 seconds.
          */
         LongConfigKey MC_PAGE_FINISHED_VALIDATION_DELAY = new LongConfigKey("mcPageFinishedValidationDelay", 2000L);

         /**
          * Attempt count with a default of 3, the same number as the APK offer download retry
          * limit.
          */
         IntConfigKey MC_RESOLVE_MAX_NUM_OF_ATTEMPTS = new IntConfigKey("mcResolveMaxNumOfAttempts", 3);

		// region Remote version update
		/**
		 * Defines whether clients are allowed to update if they are currently on a metered connection. True by default.
		 */

		 BooleanConfigKey REMOTE_VERSION_UPDATE_OVER_METERED_NETWORK_ALLOWED = new BooleanConfigKey("remoteVersionUpdateOverMeteredNetworkAllowed", true);
		 StringConfigKey REMOTE_VERSION_URL = new StringConfigKey("remoteVersionUrl", "");
		 /**
		  * Defaults are an empty URL and signature and a version code of -1; Android version codes
		  * are positive, so -1 is below any installed version.
		  */
		 IntConfigKey REMOTE_VERSION_CODE = new IntConfigKey("remoteVersionCode", -1);
		 BooleanConfigKey REMOTE_VERSION_UPDATE_IS_CRITICAL = new BooleanConfigKey("remoteVersionUpdateIsCritical", true);

		 StringConfigKey REMOTE_VERSION_SIGNATURE = new StringConfigKey("remoteVersionSignature", "");

		 IntConfigKey SECONDARY_OOBE_NOTIFICATION_MAX_SHOWS = new IntConfigKey("secondaryOOBENotificationMaxShows", 2);
		// region Primary / Secondary flow offer
		 LongConfigKey PRIMARY_FLOW_POSTPONED_DELAY_MILLS = new LongConfigKey("primaryFlowPostponedDelayMills", 900000L);
		 /**
		  * 900000 ms and 1800000 ms are 15 and 30 minutes, so by default a postponed secondary
		  * flow waits twice as long as a postponed primary one.
		  */
		 LongConfigKey SECONDARY_FLOW_POSTPONED_DELAY_MILLS = new LongConfigKey("secondaryFlowPostponedDelayMills", 1800000L);

         LongConfigKey SECONDARY_OOBE_MAX_DELAY_MILLS = new LongConfigKey("secondaryOOBEMaxDelayMills", 0L);

		// region OOBE Terms and Conditions URL
         StringConfigKey TERMS_URL = new StringConfigKey("termsURL", "https://cdn.example/pdf.js/web/viewer.html?file=/legal/terms.pdf");
		// region Cloudinary
         BooleanConfigKey CLOUDINARY_ENABLED = new BooleanConfigKey("cloudinaryEnabled", true);
         /**
          * Unlike APP_DOWNLOAD_ON_MOBILE_NETWORK_ENABLED above, this key names a dialog default;
          * both start as false.
          */
         BooleanConfigKey APPS_DOWNLOAD_OVER_MOBILE_NETWORK_DIALOG_DEFAULT = new BooleanConfigKey("appsDownloadOverMobileNetworkDialogDefault", false);

         BooleanConfigKey SCROLL_FTUE_ENABLED = new BooleanConfigKey("scrollFtueEnabled", false);
         BooleanConfigKey INTRO_DISCLAIMER_ENABLED = new BooleanConfigKey("introDisclaimerEnabled", false);
         BooleanConfigKey CARD_RIBBON_ENABLED = new BooleanConfigKey("cardRibbonEnabled", false);

         BooleanConfigKey DISABLE_CLIENT_BEHAVIOR_ON_MISSING_INSTALL_PACKAGES_PERMISSION = new BooleanConfigKey("disableClientBehaviorOnMissingInstallPackagesPermission", true);

		/**
		 * The primary color of the theme.
		 */
		 StringConfigKey PRIMARY_COLOR_OVERRIDE = new StringConfigKey("primaryColorOverride", "");

		/**
		 * Small and Big app logos of the theme.
		 */
		 StringConfigKey REMOTE_BRANDING_SMALL_LOGO = new StringConfigKey("remoteBrandingSmallLogo", "");
		 /**
		  * Theme overrides default to empty strings, like PRIMARY_COLOR_OVERRIDE and the small
		  * logo key.
		  */
		 StringConfigKey REMOTE_BRANDING_BIG_LOGO = new StringConfigKey("remoteBrandingBigLogo", "");

		// region Analytics
         BooleanConfigKey REPORT_TO_GOOGLE_ANALYTICS = new BooleanConfigKey("reportToGoogleAnalytics", true);
         /**
          * The constant says INTERNAL_ANALYTICS but the config name is reportToAppCloudAnalytics;
          * config data must use the string, and the same holds for the two network keys that
          * follow.
          */
         BooleanConfigKey REPORT_TO_INTERNAL_ANALYTICS = new BooleanConfigKey("reportToAppCloudAnalytics", true);
         BooleanConfigKey REPORT_TO_INTERNAL_ANALYTICS_OVER_MOBILE_ENABLED = new BooleanConfigKey("reportToAppCloudAnalyticsOverMobileEnabled", true);
         /**
          * Roaming reporting defaults to false while reporting over mobile defaults to true.
          */
         BooleanConfigKey REPORT_TO_INTERNAL_ANALYTICS_OVER_ROAMING_ENABLED = new BooleanConfigKey("reportToAppCloudAnalyticsOverRoamingEnabled", false);
         BooleanConfigKey LOG_TO_CRASHLYTICS_DISABLED = new BooleanConfigKey("logToCrashlyticsDisabled", false);
         BooleanConfigKey REPORT_GAID_ENABLED = new BooleanConfigKey("reportGAIDEnabled", true);
         BooleanConfigKey REPORT_UUID_ENABLED = new BooleanConfigKey("reportUUIDEnabled", true);
         BooleanConfigKey REPORT_APP_DROPPED_FROM_FEED_ENABLED = new BooleanConfigKey("reportAppDroppedFromFeedEnabled", true);
		 /**
		  * Besides roaming and the crashlytics-disabled flag, this is the only analytics key here
		  * that defaults to false.
		  */
		 BooleanConfigKey REPORT_TECHNICAL_ENABLED = new BooleanConfigKey("reportTechnicalEnabled", false);

		 StringConfigKey ABTID = new StringConfigKey("abtid", "");

		 StringConfigKey ABTG = new StringConfigKey("abtg", "");

		// region Localization
		 StringConfigKey LOCALIZATION_CONFIG_JSON = new StringConfigKey("localizationConfigJson", "");

		// region Verification

		 IntConfigKey APK_VERIFY_PUBLIC_KEY_TO_USE = new IntConfigKey("apkVerifyPublicKeyToUse", 0);

		// region Engage
		 BooleanConfigKey ENGAGE_ENABLED = new BooleanConfigKey("engageEnabled", false);
	}

	/**
	 * Holds one RetryScheduler, typed as DismissListener and created when ConfigHolder is first
	 * initialized, so every caller shares the same instance.
	 */
	public static abstract class ConfigHolder{
	    public static final DismissListener store = new RetryScheduler();
	}
}
