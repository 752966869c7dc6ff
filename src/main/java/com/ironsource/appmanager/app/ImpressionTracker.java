package com.ironsource.appmanager.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.SparseArray;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.ui.activities.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts started activities that belong to impression tasks. It reports "oobe - impression" when
 * the count goes from 0 to 1 and "oobe - leave" when it drops back to 0.
 */
class ImpressionTracker implements Application.ActivityLifecycleCallbacks {

    private static final String STATE_IS_IMPRESSIONABLE = "STATE_IS_IMPRESSIONABLE";

    private int activityCount = 0;
    // Task ids of the activities whose start and stop are reported as OOBE impression and leave.
    private List<Integer> impressionTaskIds = new ArrayList<Integer>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The task id list lives only in memory. After the process is recreated it is rebuilt from
        // the flag written in onActivitySaveInstanceState.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(STATE_IS_IMPRESSIONABLE)) {
                if (!impressionTaskIds.contains(activity.getTaskId())) {
                    impressionTaskIds.add(activity.getTaskId());
                }
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Postponed binding activities are explicitly added to the impressionable task ids.
        if (activity instanceof BaseActivity) {
            if (((BaseActivity) activity).isPostponedBindingEnabled()) {
                impressionTaskIds.add(activity.getTaskId());
            }
        }

        if (impressionTaskIds.contains(activity.getTaskId())) {
            boolean isB2bFlowFinished = PostOOBEFlowRegistry.getInstance().isFlowFinished();
            Logger.verbose("mActivitiesCounter = " + activityCount);
            // Post-increment compares the count from before this start, so only the first visible
            // activity can report. The counter still rises when the flow is finished, which keeps
            // it balanced with the decrement in onActivityStopped.
            if ((activityCount++ == 0) && !isB2bFlowFinished) {
                // Persisted across runs and incremented only when an impression is reported. For
                // example, a stored 2 is reported and saved as 3.
                int numberOfTimesShown = Prefs.getInstance().getInt("com.ironsource.PREF_NUMBER_OF_TIMES_SHOWN", 0);
                numberOfTimesShown++;
                if (numberOfTimesShown == 1) {
                    //Reporting the first time OOBE was displayed
                    Prefs.getInstance().putLong("com.ironsource.PREF_FIRST_TIME_OOBE_SHOWN_TIMESTAMP", System.currentTimeMillis());
                }

                SparseArray<String> dimensions = new SparseArray<String>();
                dimensions.put(10, String.valueOf(numberOfTimesShown));
                dimensions.put(14, APEAPIManager.INSTANCE.getFeeds().getValue(OobeSettings.ConfigKeys.POST_OOBE_FEED_GUID));

                AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - impression")
                    .setExtras(dimensions).build());

                Logger.verbose("OOBE impression reported");

                Prefs.getInstance().putInt("com.ironsource.PREF_NUMBER_OF_TIMES_SHOWN", numberOfTimesShown);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.verbose("mActivitiesCounter = " + activityCount);

        if (impressionTaskIds.contains(activity.getTaskId())) {
            if (--activityCount == 0) {
                AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - leave").build());
                Logger.verbose("OOBE leave reported");
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (impressionTaskIds.contains(activity.getTaskId())) {
            outState.putBoolean(STATE_IS_IMPRESSIONABLE, true);
        }
    }
}
