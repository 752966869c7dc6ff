/*
 * Holds one entry of the localization config JSON, filled by Gson from the keys locale, termsUrl
 * and isFallback; hasLocale treats a null or empty locale as absent.
 */
package com.ironsource.appmanager.oobe;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

public class LocaleConfigData {

	@SerializedName("locale")
	private String locale;

	@SerializedName("termsUrl")
	private URL termsUrl;

	@SerializedName("isFallback")
	private boolean fallback;

	public String getLocale() {
		return locale;
	}

	public URL getTermsUrl() {
		return termsUrl;
	}

	public boolean isFallback() {
		return fallback;
	}

	public boolean hasLocale() {
		return !TextUtils.isEmpty(locale);
	}

}
