package com.ironsource.appmanager.connectivity;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.services.ConnectivityJobService;
import com.ironsource.appmanager.services.PrepareAppService;
import com.ironsource.appmanager.utils.NetworkUtils;

/**
 * Runs the app's preparation again once Wi-Fi is back, when it was postponed for want of Wi-Fi:
 * {@link #schedule()} asks the JobScheduler for {@link ConnectivityJobService} on an unmetered
 * network, and the job calls {@link #onConnectivityEvent()}.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConnectivityScheduler {

    private static final int JOB_ID = 0x1c0;

    private static final ConnectivityScheduler INSTANCE = new ConnectivityScheduler();

    public static ConnectivityScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Schedules the job for when Wi-Fi (an unmetered network) is connected; replaces a pending one.
     * Not kept over a reboot: preparation runs again at boot anyway.
     */
    public void schedule() {
        Logger.logCall();
        final Context context = MainApplication.getContext();
        final JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, ConnectivityJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .build();
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Re-runs the preparation if Wi-Fi is connected. Returns false, running nothing, otherwise.
     */
    public boolean onConnectivityEvent() {
        final Context context = MainApplication.getContext();
        if (!NetworkUtils.isWifiConnected(context)) {
            return false;
        }
        PrepareAppService.start(context);
        return true;
    }
}
