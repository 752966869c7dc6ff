package com.ironsource.appcloud.analytics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

abstract class BaseReportedElement {

	private String mId;
	private String mChangeId;
	private long mLastEventSentAt;
	private int mUtcOffset;

	private Map<String, String> mCustomDimensions = new HashMap<>();

	private Map<String, String> mExternalProperties = new HashMap<>();

	BaseReportedElement() {
		mId = UUID.randomUUID().toString();
		// The offset is taken once at construction and is not refreshed if the time zone changes
		// later.
		mUtcOffset = Utils.getTimezoneOffsetHours();
		generateNewChangeId();
	}

	public void generateNewChangeId() {
		mChangeId = UUID.randomUUID().toString();
	}

	public void setId(String id) {
		this.mId = id;
	}

	/**
	 * Returns the live map, so changes made by callers land in this element.
	 */
	Map<String, String> getCustomDimensions() {
		return mCustomDimensions;
	}

	void putCustomDimensions(Map<String, String> customDimensions) {
		if (customDimensions != null && !customDimensions.isEmpty()) {
			mCustomDimensions.putAll(customDimensions);
		}
	}

	Map<String, String> getExternalProperties() {
		return mExternalProperties;
	}

	/**
	 * A null map throws NullPointerException, while putCustomDimensions ignores null and empty
	 * input.
	 */
	void putExternalProperties(Map<String, String> externalProperties) {
		mExternalProperties.putAll(externalProperties);
	}

	void putExternalProperty(String key, String value) {
		mExternalProperties.put(key, value);
	}

	String getExternalProperty(String key) {
		return mExternalProperties.get(key);
	}

	String getId() {
		return mId;
	}

	String getChangeId() {
		return mChangeId;
	}

	/**
	 * Zero until updateLastEventSentAt or setLastEventSentAt is called.
	 */
	long getLastEventSentAt() {
		return mLastEventSentAt;
	}


	/** Sets the last event time to the current time */
	void updateLastEventSentAt() {
		setLastEventSentAt(System.currentTimeMillis());
	}

	void setLastEventSentAt(long lastEventSentAt) {
		this.mLastEventSentAt = lastEventSentAt;
	}

	int getUtcOffset() {
		return mUtcOffset;
	}

	/**
	 * Merges the map with the current custom dimensions - custom dimensions might be filtered
	 * @param map
	 */
	void biDirectionalUpdateOfCustomDimensions(Map<String, String> map) {
		// Filtered incoming values win over stored ones, then the map receives the whole merged
		// set. Example: element {cd1=a, cd2=b} and map {cd1=x, foo=y} give element {cd1=x, cd2=b}
		// and map {cd1=x, cd2=b, foo=y}.
		Map<String, String> filteredMap = HitBuilders.filterCustomDimensions(map);

		// update this element with whatever came in
		putCustomDimensions(filteredMap);

		// update map with this element's data
		map.putAll(getCustomDimensions());
	}

	/**
	 * Merges the map with the current external properties - external properties might be filtered
	 * @param destinationMap
	 */
	void biDirectionalUpdateOfExternalProperties(Map<String, String> destinationMap) {
		// destinationMap must carry DESTINATION_TABLE_KEY, since the filter chooses the allowed
		// keys by that table.
		Map<String, String> filteredMap = HitBuilders.filterExternalProperties(destinationMap);

		// update this element with whatever came in
		putExternalProperties(filteredMap);

		// update map with this element's data
		destinationMap.putAll(getExternalProperties());
	}
}
