/*
 * Reads two remote config JSON strings and answers locale questions from them.
 * isCurrentLocaleSupported parses an array of supported locale prefixes and tests the app locale
 * against it, while getLocaleConfig parses an array of LocaleConfigData entries and picks the one
 * that best fits the default device locale. Parse failures are logged and become an empty list or
 * a null result instead of an exception.
 */
package com.ironsource.appmanager.oobe;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocaleHelper {

	public static boolean isCurrentLocaleSupported() {
		boolean isCurrentLocaleSupported = true;
		List<String> supportedLocales = getSupportedLocales();
		// An empty or unparseable list lifts the restriction, so any locale counts as supported.
		if (!supportedLocales.isEmpty()) {
			String current = AppUtils.getLocale().toLowerCase(Locale.US);
			isCurrentLocaleSupported = false;
			for (String supportedLocale : supportedLocales) {
				// Case-insensitive prefix test: an entry "EN" lowercases to "en" and matches a
				// current locale of "en_us", but also any longer value starting with those
				// letters.
				if (current.startsWith(supportedLocale.toLowerCase(Locale.US))) {
					isCurrentLocaleSupported = true;
					break;
				}
			}
		}
		Logger.debug("isCurrentLocaleSupportedByOOBE: " + isCurrentLocaleSupported);

		return isCurrentLocaleSupported;
	}

	public static LocaleConfigData getLocaleConfig() {
		String json = APEAPIManager.INSTANCE.getFeeds().getValue(OobeSettings.ConfigKeys.LOCALIZATION_CONFIG_JSON);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		Locale deviceLocale = Locale.getDefault();
		Logger.verbose("Locale.getDefault():" + deviceLocale.toString());
		Gson gson = new GsonBuilder().create();
		LocaleConfigData bestMatch = null;
		LocaleConfigData fallbackMatch = null;
		LocaleConfigData closeMatch = null;
		try {
			LocaleConfigData[] locales = gson.fromJson(json, LocaleConfigData[].class);
			for (LocaleConfigData localeConfigData : locales) {
				// Entries without a locale are reported to analytics and skipped.
				if (!localeConfigData.hasLocale()) {
					AnalyticsTracker.getInstance().reportError(new AnalyticsTracker.ErrorInfo("localization", "got invalid LocaleConfigData item in json", "flow preparation"));
				} else {
					String localeFromConfig = localeConfigData.getLocale();
					// Priority is exact match, then language-only match, then fallback, keeping
					// only the first of each lesser kind: for device locale en_US and entries [fr
					// (fallback), en, en_US], en_US wins and ends the loop; without it en would
					// win; with neither, fr.
					if (localeFromConfig.equalsIgnoreCase(deviceLocale.toString())) {
						bestMatch = localeConfigData;
						Logger.verbose("found a locale match: " + deviceLocale.toString() + ". return immediately");
						break;
					} else if (closeMatch == null && localeFromConfig.equalsIgnoreCase(deviceLocale.getLanguage())) {
						closeMatch = localeConfigData;
						Logger.verbose("found a \"close enough\" locale match: " + deviceLocale.getLanguage());
					} else if (fallbackMatch == null && localeConfigData.isFallback()) {
						fallbackMatch = localeConfigData;
						Logger.verbose("found a fallback locale: " + localeFromConfig);
					}
				}
			}
			bestMatch = bestMatch != null ? bestMatch : closeMatch != null ? closeMatch : fallbackMatch;
		} catch (JsonSyntaxException e) {
			// The exception comes from fromJson before any entry is examined, so this path returns
			// null.
			Logger.info(String.format("got invalid localization config json. json string: %s", json));
			Logger.logException(e);
		}
		return bestMatch;
	}

	private static List<String> getSupportedLocales() {
		String supportedLocales = APEAPIManager.INSTANCE.getFeeds().getValue(OobeSettings.ConfigKeys.POST_OOBE_SUPPORTED_LOCALES_JSON);
		Gson gson = new Gson();
		String[] supportedLocalesArray;
		try {
			supportedLocalesArray = gson.fromJson(supportedLocales, String[].class);
		} catch (JsonSyntaxException e) {
			Logger.error("failed to parse json string: " + supportedLocales);
			Logger.logException(e);
			supportedLocalesArray = null;
		}

		return supportedLocalesArray != null ? Arrays.asList(supportedLocalesArray) : new ArrayList<>();
	}

}
