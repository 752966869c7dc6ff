package com.ironsource.appmanager.services;

import static com.ironsource.appmanager.logging.Logger.logCall;
import static com.ironsource.appmanager.logging.Logger.logException;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.ironsource.appmanager.connectivity.ConnectivityScheduler;

/**
 * Job triggered on connectivity changes; reports an error when the current connection type
 * is not allowed.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConnectivityJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        logCall();
        // onConnectivityEvent returning false means the job ran while the current connection type
        // is not allowed. That case is only reported here and not rescheduled.
        if (!ConnectivityScheduler.getInstance().onConnectivityEvent()) {
            logException(new IllegalStateException("JobService been called, but connection type not allowed."));
        }
        // Returning false tells the system the work ended synchronously, so no stop callback is
        // expected for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // no long running jobs, so nothing to stop
        return false;
    }
}
