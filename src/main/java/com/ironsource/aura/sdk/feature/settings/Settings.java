/*
 * Holds the SDK's runtime configuration and answers typed lookups against it. get checks three
 * layers in order: local overrides written by put, the map the server last returned through load,
 * and then the default carried by the setting key. load waits for the client descriptor to be
 * built. It then sends the app key, secret key, ttl, softTtl and descriptor JSON to the settings
 * endpoint, and the reply replaces the remote map. Overrides and the remote map are separate
 * stores, so put takes effect without a reload.
 */
package com.ironsource.aura.sdk.feature.settings;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ironsource.aura.sdk.api.Aura;
import com.ironsource.aura.sdk.feature.cd.ClientDescriptor;
import com.ironsource.aura.sdk.feature.cd.OnCreateDescriptorListener;
import com.ironsource.aura.sdk.feature.settings.model.BaseSettingItem;
import com.ironsource.aura.sdk.feature.settings.model.BooleanSetting;
import com.ironsource.aura.sdk.feature.settings.model.FloatSetting;
import com.ironsource.aura.sdk.feature.settings.model.IntegerSetting;
import com.ironsource.aura.sdk.feature.settings.model.LongSetting;
import com.ironsource.aura.sdk.feature.settings.model.StringSetting;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.network.AuraServerAPI;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;
import com.ironsource.aura.sdk.network.volley.VolleyResponseListener;
import com.ironsource.aura.sdk.network.volley.requests.LoadSettingsRequest;
import com.ironsource.aura.sdk.utils.SharedPreferencesProxy;

import java.util.HashMap;
import java.util.Map;

public class Settings implements SettingsApi {

	private Context appContext;
	private String appKey;
	private String secretKey;
	private long ttl;
	private long softTtl;
	private ClientDescriptor clientDescriptor;
	/**
	 * Holds the last server reply merged with the overrides present at load time. It is empty
	 * until the first successful load, so before then get falls back to defaults.
	 */
	private Map<String, Object> remoteSettings;
	private SharedPreferencesProxy localOverrides;
	/**
	 * Set only after a reply has been applied. It is volatile so that a write from the response
	 * callback is visible to other threads.
	 */
	private volatile boolean loaded;

	/**
	 * Only the application context is kept, so the object does not hold on to an Activity. Each
	 * later load sends ttl and softTtl until a setter changes them.
	 */
	public Settings(Context context, String appKey, String secretKey, ClientDescriptor clientDescriptor,
					long ttl, long softTtl) {
		this.appContext = context.getApplicationContext();
		this.appKey = appKey;
		this.secretKey = secretKey;
		this.ttl = ttl;
		this.softTtl = softTtl;
		this.clientDescriptor = clientDescriptor;
		this.remoteSettings = new HashMap<>();
		this.localOverrides = new SharedPreferencesProxy(context,"AuraSdkLocalOverrideSharedPref");
	}

	public long getTtl() {
		return ttl;
	}

	@Override
	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public long getSoftTtl() {
		return softTtl;
	}

	@Override
	public void setSoftTtl(long softTtl) {
		this.softTtl = softTtl;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void put(BaseSettingItem<T> settingKey, T value) {
		if (settingKey instanceof BooleanSetting) {
			localOverrides.putBoolean(settingKey.getKey(), (Boolean) value);
		} else if (settingKey instanceof IntegerSetting) {
			localOverrides.putInt(settingKey.getKey(), (Integer) value);
		} else if (settingKey instanceof LongSetting){
			localOverrides.putLong(settingKey.getKey(), (Long) value);
		} else if (settingKey instanceof FloatSetting) {
			localOverrides.putFloat(settingKey.getKey(), (Float) value);
		} else if (settingKey instanceof StringSetting) {
			localOverrides.putString(settingKey.getKey(), (String) value);
		}
	}

	/**
	 * The settings application logic of the SDK
	 *
	 * @param settingKey - The key of the setting
	 * @return the locally overridden or remotely configured value of the setting if present. Otherwise, the embedded default value.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(BaseSettingItem<T> settingKey) {
		// A null here means nothing was found, and it sends the lookup to the default below. Each
		// branch that finds nothing leaves it null.
		T value = null;
		String key = settingKey.getKey();
		boolean isOverride = localOverrides.contains(key);
		boolean isRemote = remoteSettings.containsKey(key);
		if (settingKey instanceof BooleanSetting) {
			if (isOverride) {
				// An override wins even when the server sent a value. The false fallback is never
				// used because contains was checked first.
				value = (T) (Boolean) localOverrides.getBoolean(key, false);
			} else if (isRemote) {
				value = (T) remoteSettings.get(key);
			}
		} else if (settingKey instanceof StringSetting) {
			// isRemote is not tested here. For a missing key, the map lookup returns null, which
			// then falls through to the default.
			value = (isOverride) ?
					(T) localOverrides.getString(key, "") :
					(T) (String) remoteSettings.get(key);
		} else if (settingKey instanceof IntegerSetting) {
			if (isOverride) {
				value = (T) (Integer) localOverrides.getInt(key, -1);
			} else if (isRemote) {
				// Remote numbers can arrive as any Number subtype and are narrowed here. For
				// example, 2.9 becomes 2 through intValue.
				value = (T) (Integer) ((Number) remoteSettings.get(key)).intValue();
			}
		} else if (settingKey instanceof LongSetting) {
			if (isOverride) {
				value = (T) (Long) localOverrides.getLong(key, -1);
			} else if (isRemote) {
				value = (T) (Long) ((Number) remoteSettings.get(key)).longValue();
			}
		} else if (settingKey instanceof FloatSetting) {
			if (isOverride) {
				value = (T) (Float) localOverrides.getFloat(key, -1);
			} else if (isRemote) {
				value = (T) (Float) ((Number) remoteSettings.get(key)).floatValue();
			}
		}

		// This also covers a remote entry mapped to null and any key subclass not handled above.
		if (value == null) {
			ALog.INSTANCE.d("Value not found in settings - returning default value for '" + settingKey);
			value = settingKey.getDefaultValue();
		} else {
			ALog.INSTANCE.d("Returning "
					+ (isOverride ? "locally override" : "remotely configured")
					+ " value for '" + settingKey + "':" + value);
		}
		return value;
	}

	/**
	 * Reads a string setting and parses it as a JSON object. The result is null when the string is
	 * null, cannot be parsed, or is valid JSON of another shape.
	 */
	public JsonObject getExtraCDParams(StringSetting settingKey) {
		JsonObject extras;
		String paramsStr = get(settingKey);
		if (paramsStr == null) {
			ALog.INSTANCE.d("No extra CD params defined on the server");
			extras = null;
		} else {
			try {
				JsonParser parser = new JsonParser();
				// getAsJsonObject throws IllegalStateException for arrays and primitives such as
				// "[1]", which is why that exception is caught as well.
				extras = parser.parse(paramsStr).getAsJsonObject();
			} catch (JsonParseException | IllegalStateException e) {
				ALog.INSTANCE.e("Failed to parse extra CD params: " + paramsStr);
				extras = null;
			}
		}
		return extras;
	}

	@Override
	public void load(final OnLoadSettingsListener listener) {
		clientDescriptor.build(new OnCreateDescriptorListener() {

			@Override
			public void onClientDescriptorReady() {
				AuraServerAPI.getSettings(appContext, appKey, secretKey,
						ttl, softTtl, clientDescriptor.toJsonString(),new VolleyResponseListener() {
							@Override
							@SuppressWarnings("unchecked")
							public void onResponse(Object response) {
								handleSettings((Map<String, Object>) response);
							}

							public void handleSettings(Map<String, Object> map) {
								ALog.INSTANCE.d("Got " + map.size() + " items from settings");
								if (Aura.DEBUG) {
									ALog.INSTANCE.d("Settings: " + map);
								}
								// The map is applied before loaded is set and before the listener
								// fires, so a listener that calls get already sees the new values.
								applySettings(map);
								loaded = true;
								if (listener != null) {
									listener.onSettingsLoaded();
								}
							}

							@Override
							public void onErrorResponse(VolleyError error) {
								// The listener receives a new VolleyError built from errorMessage.
								// remoteSettings and loaded are left unchanged.
								super.onErrorResponse(error);
								ALog.INSTANCE.e("Failed to load settings: " + errorMessage, ALog.Scope.DEV);
								if (listener != null) {
									listener.onSettingsLoadFailed(new VolleyError(errorMessage));
								}
							}
						});
			}
		});
	}

	@Override
	public void cancel() {
		// Cancels every queued LoadSettingsRequest in the singleton request manager, including
		// requests this instance did not start.
		VolleyRequestManager.INSTANCE.cancelRequests(appContext, new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return request instanceof LoadSettingsRequest;

			}
		});
	}

	// Local overrides take precedence over the remotely loaded values
	private void applySettings(Map<String, Object> settings) {
		// Clearing first means keys missing from the new reply stop being served remotely and
		// revert to their defaults. Overrides are added last so they replace server entries with
		// the same key.
		remoteSettings.clear();
		remoteSettings.putAll(settings);
		remoteSettings.putAll(localOverrides.getAll());
	}
}
