// Stand-in for the atom tracker SDK (io.ironsourceatom.sdk), which no reachable registry serves:
// the settings the app's analytics library gives it. Only the members the project calls.
package io.ironsourceatom.sdk;

/**
 * Settings shared by the trackers of one factory.
 */
public class IsaConfig {

    public enum LOG_TYPE {
        PRODUCTION, DEBUG
    }

    int bulkSize = 4;
    int flushIntervalMs = 10000;
    /** Bit flags: 1 mobile, 2 wifi (as IronSourceAtomFactory.NETWORK_*). */
    int allowedNetworkTypes = IronSourceAtomFactory.NETWORK_MOBILE | IronSourceAtomFactory.NETWORK_WIFI;
    boolean allowedOverRoaming = true;
    boolean errorReporting;
    boolean printStackTrace;
    LOG_TYPE logType = LOG_TYPE.PRODUCTION;
}
