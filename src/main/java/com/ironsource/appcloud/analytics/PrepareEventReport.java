/*
 * Stamps an event's parameter map with a fresh event ID, the user and session change IDs, the
 * tracker's screen name, the current time and the UTC offset, then removes the destination-table
 * key.
 */
package com.ironsource.appcloud.analytics;

import java.util.Map;
import java.util.UUID;

public class PrepareEventReport implements Preparer {

	@Override
	public void prepare(Map<String, String> params, Tracker tracker ) {
		params.put(DataSchemeConstants.EventColumns.EVENT_ID, UUID.randomUUID().toString());

		Utils.putIfNotNull(params, DataSchemeConstants.EventColumns.USER_CHANGE_ID, tracker.getUser().getChangeId());

		Utils.putIfNotNull(params, DataSchemeConstants.EventColumns.SESSION_CHANGE_ID, tracker.getSession().getChangeId());

		Utils.putIfNotNull(params, DataSchemeConstants.EventColumns.PAGE_VIEW, tracker.getScreenName());

		// add date time
		Utils.putIfNotNull(params, DataSchemeConstants.CommonColumns.DATE_TIME, String.valueOf(System.currentTimeMillis()));

		Utils.putIfNotNull(params, DataSchemeConstants.CommonColumns.UTC_OFFSET, String.valueOf(Utils.getTimezoneOffsetHours()));

		// After this line the map no longer names its table, so any routing by that key must read
		// it before prepare is called.
		params.remove(DataSchemeConstants.DESTINATION_TABLE_KEY);

	}


}
