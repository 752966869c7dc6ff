package com.ironsource.appcloud.analytics;

import android.util.SparseArray;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HitBuilders {

	/**
	 * Builds the values of a user hit
	 */
	public static class UserBuilder extends HitBuilder<UserBuilder> {

		/**
		 * Copied as external properties for every table except sessions, event tables included.
		 */
		static final List<String> USER_KEYS = Collections.unmodifiableList(new ArrayList<String>() {{
            add(DataSchemeConstants.UserColumns.UNIQUE_DEVICE_ID);
            add(DataSchemeConstants.UserColumns.UNIQUE_USER_ID);
            add(DataSchemeConstants.UserColumns.SOURCE);
			add(DataSchemeConstants.UserColumns.TEST_ID);
			add(DataSchemeConstants.UserColumns.BRAND);
			add(DataSchemeConstants.UserColumns.CUSTOMER);
			add(DataSchemeConstants.UserColumns.ENVIRONMENT);
			add(DataSchemeConstants.UserColumns.PRODUCT);
			add(DataSchemeConstants.UserColumns.PRODUCT_VERSION_NAME);
			add(DataSchemeConstants.UserColumns.PRODUCT_VERSION_CODE);

		}});

		@Override
		String getTableName() {
			return DataSchemeConstants.Tables.TABLE_USERS;
		}

		public UserBuilder setDeviceUid(String uid) {
			params.put(DataSchemeConstants.UserColumns.UNIQUE_DEVICE_ID, uid);
			return this;
		}

        public UserBuilder setUserUid(String uid) {
            params.put(DataSchemeConstants.UserColumns.UNIQUE_USER_ID, uid);
            return this;
        }


		/**
		 * Data source name
		 */
        public UserBuilder setSource(String src) {
			params.put(DataSchemeConstants.UserColumns.SOURCE, src);
            return this;
        }

		public UserBuilder setTestId(String abTest) {
			params.put(DataSchemeConstants.UserColumns.TEST_ID, abTest);
			return this;
		}

		public UserBuilder setBrand(String brand) {
			params.put(DataSchemeConstants.UserColumns.BRAND, brand);
			return this;
		}


		public UserBuilder setCustomer(String customer) {
			params.put(DataSchemeConstants.UserColumns.CUSTOMER, customer);
			return this;
		}

		public UserBuilder setEnvironment(String environment) {
			params.put(DataSchemeConstants.UserColumns.ENVIRONMENT, environment);
			return this;
		}

		public UserBuilder setProductDetails(String name, String nameVer, int codeVer) {
			params.put(DataSchemeConstants.UserColumns.PRODUCT, name);
			params.put(DataSchemeConstants.UserColumns.PRODUCT_VERSION_NAME, nameVer);
			params.put(DataSchemeConstants.UserColumns.PRODUCT_VERSION_CODE, String.valueOf(codeVer));

			return this;
		}
	}


	/**
	 * Builds the values of a session hit
	 */
	public static class SessionBuilder extends HitBuilder<SessionBuilder> {

		/**
		 * The only keys copied as external properties for the sessions table.
		 */
		static final List<String> SESSION_KEYS = Collections.unmodifiableList(new ArrayList<String>() {{
			add(DataSchemeConstants.SessionColumns.AB_TEST_ID);
			add(DataSchemeConstants.SessionColumns.AB_TEST_GROUP);

		}});

		@Override
		String getTableName() {
			return DataSchemeConstants.Tables.TABLE_SESSIONS;
		}

		public SessionBuilder setAbTestId(String abTestId) {
			params.put(DataSchemeConstants.SessionColumns.AB_TEST_ID, abTestId);
			return this;
		}

		public SessionBuilder setAbTestGroup(String abTestGroup) {
			params.put(DataSchemeConstants.SessionColumns.AB_TEST_GROUP, abTestGroup);
			return this;
		}
	}


	/**
	 * Builds the values of an event hit
	 */
	public static class EventBuilder extends HitBuilder<EventBuilder> {

		@Override
		String getTableName() {
			return DataSchemeConstants.Tables.TABLE_EVENTS;
		}


		public EventBuilder setCategory(String category) {
			params.put(DataSchemeConstants.EventColumns.CATEGORY, category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put(DataSchemeConstants.EventColumns.ACTION, action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			params.put(DataSchemeConstants.EventColumns.LABEL, label);
			return this;
		}

		public EventBuilder setValue(long value) {
			params.put(DataSchemeConstants.EventColumns.VALUE, String.valueOf(value));
			return this;
		}
	}


	/**
	 * Base builder for the values of a hit.
	 *
	 */
	public static abstract class HitBuilder<T extends HitBuilder> {

		protected SparseArray<String> mSparseArray;
		Map<String, String> params;

		HitBuilder() {
			params = new HashMap<>();
			// getTableName() runs from this constructor before subclass fields are set. Overrides
			// must return a constant and not depend on instance state.
			setTableName(getTableName());
		}

		/**
		 * Sets a custom dimension by index (at most 20).
		 */
		@SuppressWarnings("unchecked")
		public T setCustomDimension(int index, String dimension) {
			// Only the upper bound is checked. A repeated index replaces the earlier value, and
			// all dimensions wait in the sparse array until build().
			if (index > 20) { throw new IllegalArgumentException
					("Exceeded custom dimension max index (" + index + " > 20)"); }
			if (mSparseArray == null) {
				mSparseArray = new SparseArray<>();
			}
			mSparseArray.put(index, dimension);
			return (T) this;
		}

		/**
		 * Applies the pending custom dimensions.
		 *
		 * @return the map of the hit's values.
		 */
		public Map<String, String> build() {
			// Returns the live params map, not a copy. Later setter calls change a map already
			// handed out, and another build() writes the dimensions again.
			if (mSparseArray != null) {
				applyCustomDimensions();
			}
			return params;
		}

		/**
		 * Used to build table reference objects, e.g: user, session, event.
		 *
		 * @return Table name
		 */
		abstract String getTableName();

		/**
		 * Generic mechanism to specify destination table.
		 * Usually better to use a specific subclass.
		 */
		@SuppressWarnings("unchecked")
		T setTableName(String name) {
			// The table name travels inside params under DESTINATION_TABLE_KEY, next to the hit
			// values.
			params.put(DataSchemeConstants.DESTINATION_TABLE_KEY, name);
			return (T) this;
		}

		private void applyCustomDimensions() {
			for (int i = 0; i < mSparseArray.size(); i++) {
				int index = mSparseArray.keyAt(i);
				// Values longer than 250 characters keep only their last 250.
				String dimension = truncateValue(mSparseArray.get(index));
				// Index 7 gives the key "cd7".
				params.put(MessageFormat.format(DataSchemeConstants.CommonColumns.CUSTOM_DIMENSION, index), dimension);
			}
		}

	}


	/**
	 * Creates a new custom dimension map,
	 * discarding anything that doesn't fit the format.
	 * This is useful when the map contains arbitrary content that may not have relate to anything
	 * that we should send to ISA.
	 */
	static Map<String, String> filterCustomDimensions(Map<String, String> destinationMap) {
		Set<Map.Entry<String, String>> entries = destinationMap.entrySet();

		Map<String, String> customDimensions = new HashMap<>();
		for (Map.Entry<String, String> entry : entries) {
			// Extract the entry only if it fits the pattern (cd0-20)
			if (entry.getKey().matches("^(cd)([1]?[0-9]|20)$")) {
				customDimensions.put(entry.getKey(), entry.getValue());
			}
		}
		return customDimensions;
	}


	/**
	 * Copies the external property keys known for the destination table,
	 * discarding anything else.
	 */
	static Map<String, String> filterExternalProperties(Map<String, String> destinationMap) {
		// Throws NullPointerException when the map has no DESTINATION_TABLE_KEY.
		String destinationTable = destinationMap.get(DataSchemeConstants.DESTINATION_TABLE_KEY);
		List<String> keys;
		// Only the sessions table gets SESSION_KEYS. Users, events and any other table fall back
		// to USER_KEYS.
		if (destinationTable.equals(DataSchemeConstants.Tables.TABLE_SESSIONS)) {
			keys = SessionBuilder.SESSION_KEYS;

		} else {
			keys = UserBuilder.USER_KEYS;
		}

		Map<String, String> externalPropertyMap = new HashMap<>();
		for (String key : keys) {
			// A key that is present with a null value is copied as null.
			if (destinationMap.containsKey(key)) {
				externalPropertyMap.put(key, destinationMap.get(key));
			}
		}

		return externalPropertyMap;
	}

	/**
	 * Truncates incoming String to its last 250 characters
	 *
	 * @param original string
	 * @return truncated string
	 */
	static String truncateValue(String original) {
		// Example: a 300-character string keeps characters 50 to 299. Null and strings of 250 or
		// fewer characters come back unchanged.
		if (original != null && original.length() > 250) {
			return original.substring(original.length() - 250);
		}
		return original;
	}

}
