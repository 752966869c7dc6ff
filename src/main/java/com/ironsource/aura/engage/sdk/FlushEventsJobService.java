/*
 * JobScheduler job, scheduled by EventsIntentService when the network is unusable, that calls
 * requestFlush with reason Connection restored; onStartJob returns false because no work remains,
 * and onStopJob returns true to ask for rescheduling.
 */
package com.ironsource.aura.engage.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class FlushEventsJobService extends JobService {

    public static final int JOB_ID = 1500;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        EngageLog.debug("Requesting flush events...");
        EventsIntentService.requestFlush(getApplicationContext(), "Connection restored");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }
}
