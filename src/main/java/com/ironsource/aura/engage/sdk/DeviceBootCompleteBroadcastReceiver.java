/*
 * Receiver whose enabled state AuraEngage sets from the policy's boot-complete flag. reportEvent
 * throws IllegalStateException if init has not run in this process.
 */
package com.ironsource.aura.engage.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports a BOOT_COMPLETE event when the device finishes booting.
 */
public class DeviceBootCompleteBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EngageLog.debug("Detected device boot complete - sending event");
        AuraEngage.getInstance().reportEvent(ReportEvent.BOOT_COMPLETE);
    }
}
