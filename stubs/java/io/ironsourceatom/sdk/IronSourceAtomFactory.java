// Stand-in for the atom tracker SDK (io.ironsourceatom.sdk), which no reachable registry serves: a
// small working replacement. Its trackers queue events per stream and POST them to the endpoints they
// are given, after the flush interval or once a bulk is full, over the allowed networks only.
// Only the members the project calls.
package io.ironsourceatom.sdk;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * One per process: holds the settings and makes trackers, one per auth token.
 */
public class IronSourceAtomFactory {

    public static final int NETWORK_MOBILE = 0x1;
    public static final int NETWORK_WIFI = 0x2;

    private static IronSourceAtomFactory instance;

    final Context context;
    final IsaConfig config = new IsaConfig();
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "atom-flush");
        thread.setDaemon(true);
        return thread;
    });

    private IronSourceAtomFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized IronSourceAtomFactory getInstance(Context context) {
        if (instance == null) {
            instance = new IronSourceAtomFactory(context);
        }
        return instance;
    }

    public IronSourceAtomTracker newTracker(String auth) {
        return new IronSourceAtomTracker(this, auth);
    }

    /** Events of one stream sent together once this many are queued. */
    public void setBulkSize(int size) {
        config.bulkSize = size;
    }

    /** Queued events are sent at the latest this many milliseconds after the first was queued. */
    public void setFlushInterval(int milliseconds) {
        config.flushIntervalMs = milliseconds;
    }

    public void setAllowedNetworkTypes(int networkTypes) {
        config.allowedNetworkTypes = networkTypes;
    }

    public void setAllowedOverRoaming(boolean allowed) {
        config.allowedOverRoaming = allowed;
    }

    /** Failed sends are logged as errors. */
    public void enableErrorReporting() {
        config.errorReporting = true;
    }

    public void setLogPrintStackTrace(boolean print) {
        config.printStackTrace = print;
    }

    public void setLogType(IsaConfig.LOG_TYPE logType) {
        config.logType = logType;
    }
}
