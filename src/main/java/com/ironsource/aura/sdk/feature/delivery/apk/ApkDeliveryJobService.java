/*
 * Restarts the APK delivery service when a scheduled job fires.
 */
package com.ironsource.aura.sdk.feature.delivery.apk;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.ironsource.aura.sdk.log.ALog;

@TargetApi(21)
public class ApkDeliveryJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        ALog.INSTANCE.d("Restarting delivery service...");
        startService(new Intent(this, ApkDeliveryIntentService.class));
        // False tells the scheduler that the job's work is finished once the service start has
        // been requested.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        ALog.INSTANCE.d("Requesting job reschedule");
        // True asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
