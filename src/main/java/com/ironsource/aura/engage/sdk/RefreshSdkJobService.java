/*
 * Job service that requests SDK activation each time the system starts its job, scheduled under
 * JOB_ID.
 */
package com.ironsource.aura.engage.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class RefreshSdkJobService extends JobService {

    public static final int JOB_ID = 1600;

    @Override
    public boolean onStartJob(JobParameters params) {
        EngageLog.debug("Requesting SDK validateAndInit...");
        EngageIntentService.requestActivation(this);
        // Returning false tells the scheduler that the job's work is already finished once
        // activation has been requested.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to retry the job if it is stopped early.
        return true;
    }
}
