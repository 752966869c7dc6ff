/*
 * Builds a user report in place from the tracker's current user: a fresh change id, then referrer,
 * app, locale, OS and device fields, the send time and UTC offset. After that the user syncs
 * custom dimensions and external properties with the map and records the send time.
 */
package com.ironsource.appcloud.analytics;

import java.util.Map;

/**
 * INTERNAL
 * Class responsible to prepare a user related report.
 */
class UserPreparer implements Preparer {

    /**
     * Prepare user related data to be sent.
     */
    @Override
    public void prepare(Map<String, String> map, Tracker tracker) {
        User user = tracker.getUser();

        user.generateNewChangeId();

        Utils.putIfNotNull(map, "uid", user.getId());
        Utils.putIfNotNull(map, "cid", user.getChangeId());
        Utils.putIfNotNull(map, "ref", user.getReferrer());
        Utils.putIfNotNull(map, "p", user.getCarrierProduct());
        Utils.putIfNotNull(map, "pvn", user.getCarrierProductVersionName());
        // String.valueOf never returns null, so numeric fields are always put, never skipped.
        Utils.putIfNotNull(map, "pvc",  String.valueOf(user.getCarrierProductVersionCode()));
        Utils.putIfNotNull(map, "l", user.getLocale());
        Utils.putIfNotNull(map, "os", user.getOS());
        Utils.putIfNotNull(map, "osv", user.getOSVersion());
        Utils.putIfNotNull(map, "osal", String.valueOf(user.getOSAPILevel()));
        Utils.putIfNotNull(map, "res", user.getDeviceResolution());
        Utils.putIfNotNull(map, "dma", user.getManufacturer());
        Utils.putIfNotNull(map, "dmo", user.getDeviceModel());
        Utils.putIfNotNull(map, "cpu", user.getCPU());
        Utils.putIfNotNull(map, "ram", user.getRAM());
        // Storage is -1 when the total could not be read when the user was created.
        Utils.putIfNotNull(map, "s", String.valueOf(user.getStorage()));
        // One timestamp feeds both the dt field and the user's last-event time, so the two always
        // match.
        final long dt = System.currentTimeMillis();
        Utils.putIfNotNull(map, "dt", String.valueOf(dt));
        Utils.putIfNotNull(map, "utco", String.valueOf(user.getUtcOffset()));

        user.biDirectionalUpdateOfCustomDimensions(map);
        user.biDirectionalUpdateOfExternalProperties(map);

        user.setLastEventSentAt(dt); // log the event to be sent

        // Removed because Tracker.send passes the table name to the atom tracker on its own.
        map.remove(DataSchemeConstants.DESTINATION_TABLE_KEY);
    }
}
