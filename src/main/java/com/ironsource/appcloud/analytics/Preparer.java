package com.ironsource.appcloud.analytics;

import java.util.Map;

/**
 * INTERNAL
 * Interface responsible to prepare a report.
 */
interface Preparer {

    /**
     * INTERNAL
     * Prepare the given report map to be sent by the given tracker.
     */
    public void prepare(Map<String, String> map, Tracker tracker);
}
