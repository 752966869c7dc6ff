/*
 * Builds a session report in place: it stamps a fresh change id on the tracker's session, copies
 * ids, available storage, send time and UTC offset into the map, then lets the session sync custom
 * dimensions and external properties with it.
 */
package com.ironsource.appcloud.analytics;

import java.util.Map;

/**
 * INTERNAL
 * Class responsible to prepare a session related report.
 */
class SessionPreparer implements Preparer {

    /**
     * INTERNAL
     * Prepare session related data to be sent.
     */
    @Override
    public void prepare(Map<String, String> map, Tracker tracker) {
        Session session = tracker.getSession();
        session.generateNewChangeId();

        Utils.putIfNotNull(map, "sid", session.getId());
        Utils.putIfNotNull(map, "cid", session.getChangeId());
        Utils.putIfNotNull(map, "ast", String.valueOf(session.getAvailableStorage()));
        Utils.putIfNotNull(map, "dt", String.valueOf(System.currentTimeMillis()));
        Utils.putIfNotNull(map, "utco", String.valueOf(session.getUtcOffset()));

        session.biDirectionalUpdateOfCustomDimensions(map);
        session.biDirectionalUpdateOfExternalProperties(map);

        // Tracker.send already holds the table name and passes it to the atom tracker separately
        // from the map.
        map.remove(DataSchemeConstants.DESTINATION_TABLE_KEY);
    }

}
