/*
 * Throttles battery-low broadcasts by comparing the time since a timestamp kept in
 * EngagePreferences with a gap read from stored server settings. AuraEngage enables this receiver
 * from the policy's low-battery flag.
 */
package com.ironsource.aura.engage.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports a LOW_BATTERY event, at most once per the interval given by the server settings.
 */

public class BatteryLowReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        reportLowBattery(context);
    }

    private void reportLowBattery(Context context) {
        EngagePreferences settings = EngagePreferences.getInstance(context);
        ServerSettings serverSttings = settings.getSettings();
        // Without stored server settings the gap is 0, so any broadcast after the stored time is
        // reported. With a 600000 ms gap, a broadcast 500000 ms after the last report is skipped,
        // because the difference must be strictly greater.
        int lowBatteryTimeout = serverSttings == null ? 0 : serverSttings.getFastChangingPropertiesThresholds().getMinTimeBetweenLowBatteriesInMillis();
        long now = System.currentTimeMillis();
        if (now - settings.getLowBatteryLastReportedAt() > lowBatteryTimeout) {
            settings.setLowBatteryLastReportedAt(now);
            AuraEngage.getInstance().reportEvent(ReportEvent.LOW_BATTERY);
        }
    }
}
